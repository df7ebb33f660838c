package ch.admin.smclient.schema.reflect;

import com.sun.xml.xsom.XSElementDecl;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Instantiates the required children that an object lacks: a required complex element that is
 * null gets a new instance, a required list of complex elements that is empty gets one item.
 */
public class InstantiateNullStrategy implements PropertyStrategy {

	@SuppressWarnings("unchecked")
	public void process(PropertyIterator iterator, Object object, Field field, XSElementDecl element, boolean sender) throws Exception {
		if (!PropertyIterator.isRequired(field)) {
			return;
		}
		Object value = field.get(object);
		Class<?> itemType = PropertyIterator.getItemType(field);
		if (itemType != null && PropertyIterator.isBound(itemType)) {
			List<Object> list = value == null ? new ArrayList<Object>() : (List<Object>) value;
			if (list.isEmpty()) {
				list.add(iterator.iterate(itemType));
			}
			field.set(object, list);
		} else if (value == null && PropertyIterator.isBound(field.getType())) {
			field.set(object, iterator.iterate(field.getType()));
		}
	}
}
