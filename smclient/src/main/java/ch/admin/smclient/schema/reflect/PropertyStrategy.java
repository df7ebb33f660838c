package ch.admin.smclient.schema.reflect;

import com.sun.xml.xsom.XSElementDecl;

import java.lang.reflect.Field;

/**
 * What PropertyIterator does with each property of a message object.
 */
public interface PropertyStrategy {

	/**
	 * Handles one field of a schema-bound object, after the iterator has walked the field's value.
	 * 
	 * @param element
	 *            the field's element declaration in the schema, or null
	 * @param sender
	 *            whether the values of the sender are set too
	 */
	void process(PropertyIterator iterator, Object object, Field field, XSElementDecl element, boolean sender) throws Exception;
}
