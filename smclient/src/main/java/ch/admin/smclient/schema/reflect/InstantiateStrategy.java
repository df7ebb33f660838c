package ch.admin.smclient.schema.reflect;

import com.sun.xml.xsom.XSElementDecl;
import com.sun.xml.xsom.XmlString;

import java.lang.reflect.Field;

/**
 * Instantiates the required children of a new object and presets the schema's fixed and default
 * values of its elements.
 */
public class InstantiateStrategy extends InstantiateNullStrategy {

	@Override
	public void process(PropertyIterator iterator, Object object, Field field, XSElementDecl element, boolean sender) throws Exception {
		super.process(iterator, object, field, element, sender);
		XmlString preset = element == null ? null : element.getFixedValue() != null ? element.getFixedValue() : element.getDefaultValue();
		if (preset != null && PropertyIterator.getItemType(field) == null && (field.getType().isPrimitive() || field.get(object) == null)) {
			field.set(object, PropertyIterator.convert(preset.value, field.getType()));
		}
	}
}
