package ch.admin.smclient.process.basic;

/**
 * Exposed by ServiceFactory; the program calls none of its members.
 */
public class ProcessBroker {
}
