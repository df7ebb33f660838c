package ch.admin.smclient.schema.reflect;

public class ClearPropertiesStrategy implements PropertyStrategy {
}
