/*
 * Stand-in for a printer device: one PostScript print service that writes the bytes of each print
 * job to a new file in the folder named by the system property "stubs.printer.dir" (default: a
 * "printer" folder in the temporary folder).
 */
package stubs.printer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;

import javax.print.Doc;
import javax.print.DocFlavor;
import javax.print.DocPrintJob;
import javax.print.MultiDocPrintService;
import javax.print.PrintException;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.ServiceUIFactory;
import javax.print.attribute.Attribute;
import javax.print.attribute.AttributeSet;
import javax.print.attribute.HashAttributeSet;
import javax.print.attribute.HashPrintServiceAttributeSet;
import javax.print.attribute.PrintJobAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.PrintServiceAttribute;
import javax.print.attribute.PrintServiceAttributeSet;
import javax.print.attribute.standard.PrinterName;
import javax.print.event.PrintJobAttributeListener;
import javax.print.event.PrintJobListener;
import javax.print.event.PrintServiceAttributeListener;

public class FilePrintServiceLookup extends PrintServiceLookup {

	private static final PrintService PRINTER = new FilePrintService();

	@Override
	public PrintService[] getPrintServices(DocFlavor flavor, AttributeSet attributes) {
		// The attribute set is ignored here, while the javax.print contract returns only services
		// that support every requested attribute as well as the flavor.
		return flavor == null || PRINTER.isDocFlavorSupported(flavor) ? getPrintServices() : new PrintService[0];
	}

	@Override
	public PrintService[] getPrintServices() {
		return new PrintService[] { PRINTER };
	}

	@Override
	public MultiDocPrintService[] getMultiDocPrintServices(DocFlavor[] flavors, AttributeSet attributes) {
		return new MultiDocPrintService[0];
	}

	@Override
	public PrintService getDefaultPrintService() {
		return PRINTER;
	}

	static class FilePrintService implements PrintService {

		private static final DocFlavor[] FLAVORS = { DocFlavor.INPUT_STREAM.POSTSCRIPT };

		public String getName() {
			return "file-printer";
		}

		public DocPrintJob createPrintJob() {
			return new FilePrintJob(this);
		}

		public DocFlavor[] getSupportedDocFlavors() {
			return FLAVORS.clone();
		}

		public boolean isDocFlavorSupported(DocFlavor flavor) {
			return Arrays.asList(FLAVORS).contains(flavor);
		}

		public PrintServiceAttributeSet getAttributes() {
			HashPrintServiceAttributeSet attributes = new HashPrintServiceAttributeSet();
			attributes.add(new PrinterName(getName(), null));
			return attributes;
		}

		public <T extends PrintServiceAttribute> T getAttribute(Class<T> category) {
			return category.cast(getAttributes().get(category));
		}

		public void addPrintServiceAttributeListener(PrintServiceAttributeListener listener) {
		}

		public void removePrintServiceAttributeListener(PrintServiceAttributeListener listener) {
		}

		public Class<?>[] getSupportedAttributeCategories() {
			return new Class<?>[0];
		}

		public boolean isAttributeCategorySupported(Class<? extends Attribute> category) {
			return false;
		}

		public Object getDefaultAttributeValue(Class<? extends Attribute> category) {
			return null;
		}

		public Object getSupportedAttributeValues(Class<? extends Attribute> category, DocFlavor flavor, AttributeSet attributes) {
			return null;
		}

		public boolean isAttributeValueSupported(Attribute attrval, DocFlavor flavor, AttributeSet attributes) {
			return false;
		}

		public AttributeSet getUnsupportedAttributes(DocFlavor flavor, AttributeSet attributes) {
			return attributes == null ? null : new HashAttributeSet(attributes);
		}

		public ServiceUIFactory getServiceUIFactory() {
			return null;
		}
	}

	static class FilePrintJob implements DocPrintJob {

		private final PrintService service;

		FilePrintJob(PrintService service) {
			this.service = service;
		}

		public PrintService getPrintService() {
			return service;
		}

		public PrintJobAttributeSet getAttributes() {
			return null;
		}

		/**
		 * Listeners are dropped and no PrintJobEvent is ever sent, so a caller waiting for job
		 * completion through a listener gets no notice.
		 */
		public void addPrintJobListener(PrintJobListener listener) {
		}

		public void removePrintJobListener(PrintJobListener listener) {
		}

		public void addPrintJobAttributeListener(PrintJobAttributeListener listener, PrintJobAttributeSet attributes) {
		}

		public void removePrintJobAttributeListener(PrintJobAttributeListener listener) {
		}

		/**
		 * Writes the document's bytes to a new .ps file in the printer folder.
		 */
		public void print(Doc doc, PrintRequestAttributeSet attributes) throws PrintException {
			if (!service.isDocFlavorSupported(doc.getDocFlavor())) {
				throw new PrintException("unsupported flavor " + doc.getDocFlavor());
			}
			File dir = new File(System.getProperty("stubs.printer.dir", new File(System.getProperty("java.io.tmpdir"), "printer").getPath()));
			try (InputStream in = doc.getStreamForBytes()) {
				Files.createDirectories(dir.toPath());
				// Request attributes such as copies are ignored; the bytes are written once, as
				// given, with no rendering.
				Files.copy(in, File.createTempFile("job", ".ps", dir).toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
			} catch (IOException e) {
				throw new PrintException(e);
			}
		}
	}
}
