/*
 * A Metawidget property style that turns the fields returned by PropertyIterator.getFields into
 * properties keyed by field name, in that order. AbstractTypeInspector reads getParent to build
 * the key of a property of an anonymous type.
 */
package ch.admin.smclient.metawidget;

import ch.admin.smclient.schema.reflect.PropertyIterator;

import java.lang.reflect.Field;
import java.util.LinkedHashMap;
import java.util.Map;

import org.metawidget.inspector.impl.propertystyle.Property;
import org.metawidget.inspector.impl.propertystyle.javabean.JavaBeanPropertyStyle;

/**
 * The properties of a class are its fields; each knows the class that declares it.
 */
public class FieldPropertyStyle extends JavaBeanPropertyStyle {

	@Override
	protected Map<String, Property> inspectProperties(Class<?> clazz) {
		Map<String, Property> properties = new LinkedHashMap<String, Property>();
		for (Field field : PropertyIterator.getFields(clazz)) {
			// A later field with the same name replaces the earlier one in the map but keeps the
			// earlier one's position.
			properties.put(field.getName(), new FieldProperty(field));
		}
		return properties;
	}

	public static class FieldProperty extends JavaBeanPropertyStyle.FieldProperty {

		public FieldProperty(Field field) {
			super(field.getName(), field);
		}

		public Class<?> getParent() {
			return getField().getDeclaringClass();
		}
	}
}
