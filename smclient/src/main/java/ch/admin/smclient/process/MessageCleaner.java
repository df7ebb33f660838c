package ch.admin.smclient.process;

/**
 * Exposed by ServiceFactory; the program calls none of its members.
 */
public class MessageCleaner {
}
