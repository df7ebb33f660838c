package ch.admin.smclient.schema;

import ch.admin.smclient.schema.reflect.InstantiateStrategy;
import ch.admin.smclient.schema.reflect.PropertyIterator;
import ch.admin.smclient.service.FileRepository;
import ch.admin.smclient.service.MessageParser;
import ch.admin.smclient.util.ZipTool;

import com.sun.codemodel.JAnnotationUse;
import com.sun.codemodel.JCodeModel;
import com.sun.codemodel.writer.FileCodeWriter;
import com.sun.tools.xjc.Options;
import com.sun.tools.xjc.Plugin;
import com.sun.tools.xjc.api.ErrorListener;
import com.sun.tools.xjc.api.S2JJAXBModel;
import com.sun.tools.xjc.api.SchemaCompiler;
import com.sun.tools.xjc.api.XJC;
import com.sun.tools.xjc.outline.ClassOutline;
import com.sun.tools.xjc.outline.Outline;
import com.sun.xml.bind.api.impl.NameConverter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.tools.JavaCompiler;
import javax.tools.ToolProvider;
import javax.xml.XMLConstants;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBIntrospector;
import javax.xml.bind.MarshalException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.namespace.QName;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.xml.resolver.Catalog;
import org.apache.xml.resolver.tools.CatalogResolver;
import org.dom4j.io.SAXReader;
import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.AutoCreate;
import org.jboss.seam.annotations.Logger;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Scope;
import org.jboss.seam.log.Log;
import org.w3c.dom.bootstrap.DOMImplementationRegistry;
import org.w3c.dom.ls.DOMImplementationLS;
import org.w3c.dom.ls.LSInput;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXParseException;

/**
 * Turns a mandant's schemas into Java classes and message objects, and objects back into XML.
 * The classes of a schema are generated with XJC, compiled with the JDK's compiler and loaded in
 * a class loader of that schema, once per schema URL.
 */
@Name("objectFactory")
@Scope(ScopeType.APPLICATION)
@AutoCreate
public class ObjectFactory {

	@Logger
	Log log;

	private final Map<String, SchemaClasses> schemas = new HashMap<String, SchemaClasses>();

	/**
	 * The object of the schema's root element, with its required parts instantiated.
	 */
	public Object createObjectFromSchema(String sedexId, String schemaUrl, File catalog) throws Exception {
		SchemaClasses classes = getClasses(schemaUrl, catalog);
		PropertyIterator iterator = new PropertyIterator(SchemaParser.instance().parseSchema(sedexId, schemaUrl), new InstantiateStrategy());
		return iterator.iterate(classes.rootClass);
	}

	/**
	 * Unmarshals the XML file, or the message XML of a message zip.
	 */
	public Object loadObject(String schemaUrl, File file, File catalog) throws Exception {
		if (!FilenameUtils.isExtension(file.getName(), "zip")) {
			return unmarshal(schemaUrl, catalog, new InputSource(file.toURI().toString()));
		}
		return unmarshal(schemaUrl, catalog, new InputSource(new ByteArrayInputStream(MessageParser.readMessageXml(file))));
	}

	public Object loadObject(String schemaUrl, String xml, File catalog) throws Exception {
		return unmarshal(schemaUrl, catalog, new InputSource(new StringReader(xml)));
	}

	/**
	 * Marshals the object to a new temporary file, validating it against the schema: an invalid
	 * object gives a MarshalException and no file.
	 */
	public File saveObject(String schemaUrl, Object object, File catalogXml, File catalogPublic) throws Exception {
		SchemaClasses classes = getClasses(schemaUrl, catalogPublic);
		Marshaller marshaller = classes.context.createMarshaller();
		marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
		marshaller.setSchema(getValidationSchema(classes, schemaUrl, catalogXml));
		File file = File.createTempFile("message", ".xml");
		try {
			marshaller.marshal(object, file);
		} catch (MarshalException e) {
			FileUtils.deleteQuietly(file);
			// the message is shown to the user: that of the validation, which the wrapper lacks
			throw new MarshalException(e.getLinkedException() == null ? e.getMessage() : e.getLinkedException().getMessage(), e);
		}
		return file;
	}

	/**
	 * The generated class of that name, or null when the schema or the class is unknown.
	 */
	public Class<?> getClassByName(String schemaUrl, String className) {
		SchemaClasses classes = getCachedClasses(schemaUrl);
		return classes == null ? null : classes.byName.get(className);
	}

	/**
	 * The generated class of the XSD type name (with or without prefix), or null.
	 */
	public Class<?> getClass(String schemaUrl, String xsdType) {
		SchemaClasses classes = getCachedClasses(schemaUrl);
		return classes == null || xsdType == null ? null : classes.byType.get(xsdType.substring(xsdType.lastIndexOf(':') + 1));
	}

	/**
	 * The name of the class that XJC generates for the type of that namespace.
	 */
	public String toClassName(String namespace, String typeName) {
		return NameConverter.standard.toPackageName(namespace) + "." + NameConverter.standard.toClassName(typeName);
	}

	private Object unmarshal(String schemaUrl, File catalog, InputSource source) throws Exception {
		return JAXBIntrospector.getValue(getClasses(schemaUrl, catalog).context.createUnmarshaller().unmarshal(source));
	}

	private synchronized SchemaClasses getCachedClasses(String schemaUrl) {
		return schemas.get(schemaUrl);
	}

	private synchronized SchemaClasses getClasses(String schemaUrl, File catalog) throws Exception {
		SchemaClasses classes = schemas.get(schemaUrl);
		if (classes == null) {
			log.info("generating the classes of {0}", schemaUrl);
			classes = generate(schemaUrl, catalog);
			schemas.put(schemaUrl, classes);
		}
		return classes;
	}

	private synchronized Schema getValidationSchema(SchemaClasses classes, String schemaUrl, File catalogXml) throws Exception {
		if (classes.schema == null) {
			Catalog catalog = FileRepository.catalogManager(catalogXml).getCatalog();
			DOMImplementationLS ls = (DOMImplementationLS) DOMImplementationRegistry.newInstance().getDOMImplementation("LS");
			SchemaFactory factory = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
			// the imports have no schemaLocation: they resolve by namespace through the catalog
			factory.setResourceResolver((type, namespace, publicId, systemId, baseUri) -> {
				try {
					String location = systemId != null || namespace == null ? null : catalog.resolveURI(namespace);
					if (location == null) {
						return null;
					}
					LSInput input = ls.createLSInput();
					input.setSystemId(location);
					return input;
				} catch (IOException e) {
					throw new UncheckedIOException(e);
				}
			});
			classes.schema = factory.newSchema(new URL(schemaUrl));
		}
		return classes.schema;
	}

	/**
	 * Generates the sources with XJC (imports resolve through the catalog), compiles them in a
	 * temporary folder and loads every class.
	 */
	private SchemaClasses generate(String schemaUrl, File catalog) throws Exception {
		final List<SAXParseException> errors = new ArrayList<SAXParseException>();
		SchemaCompiler compiler = XJC.createSchemaCompiler();
		compiler.setEntityResolver(new CatalogResolver(FileRepository.catalogManager(catalog)));
		compiler.setErrorListener(new ErrorListener() {
			public void error(SAXParseException e) {
				errors.add(e);
			}

			public void fatalError(SAXParseException e) {
				errors.add(e);
			}

			public void warning(SAXParseException e) {
			}

			public void info(SAXParseException e) {
			}
		});
		compiler.getOptions().activePlugins.add(new NamespacePlugin());
		compiler.parseSchema(new InputSource(schemaUrl));
		S2JJAXBModel model = compiler.bind();
		if (model == null || !errors.isEmpty()) {
			throw new IllegalStateException("cannot generate the classes of " + schemaUrl, errors.isEmpty() ? null : errors.get(0));
		}
		JCodeModel code = model.generateCode(null, null);
		File dir = ZipTool.createTempDir("xjc");
		try {
			code.build(new FileCodeWriter(dir));
			compile(dir);
			return load(dir, new SAXReader().read(new URL(schemaUrl)).getRootElement().attributeValue("targetNamespace"));
		} finally {
			FileUtils.deleteQuietly(dir);
		}
	}

	private void compile(File dir) throws Exception {
		JavaCompiler javac = ToolProvider.getSystemJavaCompiler();
		// the generated code needs only the JAXB API and the JDK
		String jaxbApi = new File(JAXBElement.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
		List<String> args = new ArrayList<String>(Arrays.asList("-d", dir.getPath(), "-proc:none", "-encoding", "UTF-8", "-classpath", jaxbApi));
		for (File source : FileUtils.listFiles(dir, new String[] { "java" }, true)) {
			args.add(source.getPath());
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (javac.run(null, out, out, args.toArray(new String[0])) != 0) {
			throw new IllegalStateException("cannot compile the generated classes: " + out);
		}
	}

	private SchemaClasses load(File dir, String rootNamespace) throws Exception {
		SchemaClasses classes = new SchemaClasses();
		URLClassLoader loader = new URLClassLoader(new URL[] { dir.toURI().toURL() }, ObjectFactory.class.getClassLoader());
		Collection<File> files = FileUtils.listFiles(dir, new String[] { "class" }, true);
		for (File file : files) {
			String path = dir.toPath().relativize(file.toPath()).toString();
			Class<?> type = Class.forName(FilenameUtils.removeExtension(path).replace(File.separatorChar, '.'), true, loader);
			XmlType xmlType = type.getAnnotation(XmlType.class);
			if (xmlType != null) {
				classes.byName.put(type.getName(), type);
				if (!xmlType.name().isEmpty()) {
					classes.byType.put(xmlType.name(), type);
				}
				if (type.isAnnotationPresent(XmlRootElement.class) && xmlType.namespace().equals(rootNamespace) && classes.rootClass == null) {
					classes.rootClass = type;
				}
			}
		}
		classes.context = JAXBContext.newInstance(classes.byName.values().toArray(new Class<?>[0]));
		return classes;
	}

	/**
	 * The generated classes of one schema.
	 */
	private static class SchemaClasses {
		private final Map<String, Class<?>> byName = new HashMap<String, Class<?>>();
		private final Map<String, Class<?>> byType = new HashMap<String, Class<?>>();
		private Class<?> rootClass;
		private JAXBContext context;
		private Schema schema;
	}

	/**
	 * Writes the namespace into every generated @XmlType (XJC leaves it to the package), as
	 * SchemaInspector and PropertyIterator look the types up by it.
	 */
	private static class NamespacePlugin extends Plugin {

		@Override
		public String getOptionName() {
			return "Xsmclient-namespace";
		}

		@Override
		public String getUsage() {
			return "";
		}

		@Override
		public boolean run(Outline outline, Options options, ErrorHandler errorHandler) {
			for (ClassOutline type : outline.getClasses()) {
				QName name = type.target.getTypeName();
				String namespace = name == null ? type._package().getMostUsedNamespaceURI() : name.getNamespaceURI();
				for (JAnnotationUse annotation : type.implClass.annotations()) {
					if (annotation.getAnnotationClass().fullName().equals(XmlType.class.getName())) {
						annotation.param("namespace", namespace);
					}
				}
			}
			return true;
		}
	}
}
