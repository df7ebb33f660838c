package ch.admin.smclient.schema.reflect;

import com.sun.xml.xsom.XSElementDecl;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * Clears what the form left empty, so that marshalling writes no empty optional elements: blank
 * strings and objects holding nothing become null where the element is optional, and lists lose
 * their empty items.
 */
public class ClearPropertiesStrategy implements PropertyStrategy {

	public void process(PropertyIterator iterator, Object object, Field field, XSElementDecl element, boolean sender) throws Exception {
		Object value = field.get(object);
		if (value instanceof List) {
			for (Object item : ((List<?>) value).toArray()) {
				if (isEmpty(item)) {
					((List<?>) value).remove(item);
				}
			}
		} else if (!PropertyIterator.isRequired(field) && value != null && isEmpty(value)) {
			field.set(object, null);
		}
	}

	private static boolean isEmpty(Object value) throws IllegalAccessException {
		if (value == null || value instanceof String) {
			return StringUtils.isBlank((String) value);
		}
		if (value instanceof Collection) {
			return ((Collection<?>) value).isEmpty();
		}
		if (!PropertyIterator.isBound(value.getClass())) {
			return false;
		}
		for (Field field : PropertyIterator.getFields(value.getClass())) {
			if (!isEmpty(field.get(value))) {
				return false;
			}
		}
		return true;
	}
}
