/*
 * Checks an uploaded file against its claimed name. Tika detects the MIME type from the file's
 * bytes, and the check passes only when one supported type both lists the name's extension and has
 * exactly that MIME type.
 */
package ch.admin.smclient.util;

import ch.admin.smclient.webbeans.mailbox.AttachmentBean.SupportedMimeTypes;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import org.apache.commons.io.FilenameUtils;
import org.apache.tika.Tika;

public final class MimeTypeUtil {

	private static final Tika TIKA = new Tika();

	private MimeTypeUtil() {
	}

	/**
	 * True when the type detected from the file's bytes is the type of the name's extension among
	 * the supported types.
	 */
	public static boolean checkFileExtensionAgainstFileContent(File file, String name) throws FileNotFoundException {
		// The extension is lowercased, so a name ending in .PDF is checked like one ending in
		// .pdf.
		String extension = FilenameUtils.getExtension(name).toLowerCase();
		try (InputStream in = new FileInputStream(file)) {
			String detected = TIKA.detect(in);
			return Arrays.stream(SupportedMimeTypes.values())
					.anyMatch(type -> Arrays.asList(type.getExtensions()).contains(extension) && type.getMimeType().equals(detected));
		} catch (FileNotFoundException e) {
			// FileNotFoundException is an IOException, so it is caught and rethrown here first;
			// only other read errors return false.
			throw e;
		} catch (IOException e) {
			return false;
		}
	}
}
