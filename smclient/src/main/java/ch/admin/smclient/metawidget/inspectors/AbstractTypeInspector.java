package ch.admin.smclient.metawidget.inspectors;

import ch.admin.smclient.metawidget.FieldPropertyStyle;
import ch.admin.smclient.schema.SchemaParser;

import com.sun.xml.xsom.XSSchemaSet;

import java.util.ArrayList;
import java.util.List;
import java.util.MissingResourceException;

import javax.xml.bind.annotation.XmlType;

import org.apache.commons.lang.StringUtils;
import org.jboss.seam.core.SeamResourceBundle;
import org.metawidget.inspector.impl.BaseObjectInspector;
import org.metawidget.inspector.impl.BaseObjectInspectorConfig;
import org.metawidget.inspector.impl.propertystyle.Property;
import org.metawidget.util.CollectionUtils;

/**
 * Base of the inspectors of generated message classes: the schema, and labels from the bundle.
 * A property's key is its type's name and its own, e.g. "contentType.category"; an anonymous type
 * is named after its class, e.g. "message.header". A lookup value's key adds the value, e.g.
 * "contentType.category.request".
 */
public abstract class AbstractTypeInspector extends BaseObjectInspector {

	protected AbstractTypeInspector(BaseObjectInspectorConfig config) {
		super(config);
	}

	/**
	 * The schema of the message being composed.
	 */
	protected XSSchemaSet parseSchema() {
		return SchemaParser.instance().parseCurrentSchema();
	}

	protected String getKey(XmlType xmlType, Property property) {
		String typeName = xmlType.name();
		if (typeName.isEmpty() && property instanceof FieldPropertyStyle.FieldProperty) {
			typeName = StringUtils.uncapitalize(((FieldPropertyStyle.FieldProperty) property).getParent().getSimpleName());
		}
		return typeName + "." + property.getName();
	}

	/**
	 * The bundle's label of the property, or its name.
	 */
	protected String getLabel(XmlType xmlType, Property property) {
		return getMessage(getKey(xmlType, property), property.getName());
	}

	/**
	 * The labels of the lookup values, in their order, as metawidget's lookup-labels: the
	 * bundle's label of each value, or the value.
	 */
	protected String convertKeysToLabels(List<String> values, String key) {
		List<String> labels = new ArrayList<String>();
		for (String value : values) {
			labels.add(getMessage(key + "." + value, value));
		}
		return CollectionUtils.toString(labels);
	}

	private static String getMessage(String key, String fallback) {
		try {
			return SeamResourceBundle.getBundle().getString(key);
		} catch (MissingResourceException e) {
			return fallback;
		}
	}
}
