package ch.admin.smclient.schema;

import java.io.File;

import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.AutoCreate;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Scope;

/**
 * Turns a mandant's schemas into Java classes and message objects, and objects back into XML.
 */
@Name("objectFactory")
@Scope(ScopeType.APPLICATION)
@AutoCreate
public class ObjectFactory {

	public Object createObjectFromSchema(String sedexId, String schemaUrl, File catalog) throws Exception {
		throw new UnsupportedOperationException("issue 7");
	}

	public Object loadObject(String schemaUrl, File file, File catalog) throws Exception {
		throw new UnsupportedOperationException("issue 7");
	}

	public Object loadObject(String schemaUrl, String xml, File catalog) throws Exception {
		throw new UnsupportedOperationException("issue 7");
	}

	public File saveObject(String schemaUrl, Object object, File catalogXml, File catalogPublic) throws Exception {
		throw new UnsupportedOperationException("issue 7");
	}

	public Class<?> getClassByName(String schemaUrl, String className) {
		throw new UnsupportedOperationException("issue 7");
	}

	public Class<?> getClass(String schemaUrl, String xsdType) {
		throw new UnsupportedOperationException("issue 7");
	}

	public String toClassName(String namespace, String typeName) {
		throw new UnsupportedOperationException("issue 7");
	}
}
