package ch.admin.smclient.schema.reflect;

public class InstantiateNullStrategy implements PropertyStrategy {
}
