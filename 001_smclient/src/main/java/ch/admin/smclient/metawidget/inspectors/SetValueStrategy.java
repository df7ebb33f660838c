package ch.admin.smclient.metawidget.inspectors;

import ch.admin.smclient.schema.reflect.PropertyStrategy;

public class SetValueStrategy implements PropertyStrategy {
}
