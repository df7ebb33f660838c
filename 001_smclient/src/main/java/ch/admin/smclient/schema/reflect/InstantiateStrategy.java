package ch.admin.smclient.schema.reflect;

public class InstantiateStrategy implements PropertyStrategy {
}
