package ch.admin.smclient.metawidget;

import java.util.Map;

import org.metawidget.inspector.impl.propertystyle.Property;
import org.metawidget.inspector.impl.propertystyle.javabean.JavaBeanPropertyStyle;

/**
 * The properties of a class are its fields; each knows the class that declares it.
 */
public class FieldPropertyStyle extends JavaBeanPropertyStyle {

	@Override
	protected Map<String, Property> inspectProperties(Class<?> clazz) {
		throw new UnsupportedOperationException("issue 7");
	}

	public static class FieldProperty {

		public Class<?> getParent() {
		throw new UnsupportedOperationException("issue 7");
		}
	}
}
