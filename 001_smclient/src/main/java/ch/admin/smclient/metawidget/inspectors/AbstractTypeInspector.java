package ch.admin.smclient.metawidget.inspectors;

import com.sun.xml.xsom.XSSchemaSet;

import java.util.List;

import javax.xml.bind.annotation.XmlType;

import org.metawidget.inspector.impl.BaseObjectInspector;
import org.metawidget.inspector.impl.BaseObjectInspectorConfig;
import org.metawidget.inspector.impl.propertystyle.Property;

/**
 * Base of the inspectors of generated message classes: the schema, and labels from the bundle.
 */
public abstract class AbstractTypeInspector extends BaseObjectInspector {

	protected AbstractTypeInspector(BaseObjectInspectorConfig config) {
		super(config);
	}

	protected XSSchemaSet parseSchema() {
		throw new UnsupportedOperationException("issue 7");
	}

	protected String getKey(XmlType xmlType, Property property) {
		throw new UnsupportedOperationException("issue 7");
	}

	protected String getLabel(XmlType xmlType, Property property) {
		throw new UnsupportedOperationException("issue 7");
	}

	protected String convertKeysToLabels(List<String> keys, String key) {
		throw new UnsupportedOperationException("issue 7");
	}
}
