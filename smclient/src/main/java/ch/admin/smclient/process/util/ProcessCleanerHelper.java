package ch.admin.smclient.process.util;

/**
 * Exposed by ServiceFactory; the program calls none of its members.
 */
public class ProcessCleanerHelper {
}
