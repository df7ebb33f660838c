package ch.admin.smclient.schema.reflect;

import com.sun.xml.xsom.XSSchemaSet;

/**
 * Walks a JAXB object, or a class, along its schema and applies a strategy to each property.
 */
public class PropertyIterator {

	private final PropertyStrategy strategy;

	private XSSchemaSet schemaSet;

	public PropertyIterator(PropertyStrategy strategy) {
		this(null, strategy);
	}

	public PropertyIterator(XSSchemaSet schemaSet, PropertyStrategy strategy) {
		this.schemaSet = schemaSet;
		this.strategy = strategy;
	}

	public void setSchemaSet(XSSchemaSet schemaSet) {
		this.schemaSet = schemaSet;
	}

	public Object iterate(Class<?> type) throws Exception {
		throw new UnsupportedOperationException("issue 7");
	}

	public Object iterate(Object object) throws Exception {
		throw new UnsupportedOperationException("issue 7");
	}

	public Object iterate(Object object, boolean sender) throws Exception {
		throw new UnsupportedOperationException("issue 7");
	}
}
