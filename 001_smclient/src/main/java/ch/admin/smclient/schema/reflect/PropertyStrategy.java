package ch.admin.smclient.schema.reflect;

/**
 * What PropertyIterator does with each property of a message object.
 */
public interface PropertyStrategy {
}
