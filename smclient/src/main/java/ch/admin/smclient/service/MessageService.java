package ch.admin.smclient.service;

/**
 * Exposed by ServiceFactory; the program calls none of its members.
 */
public class MessageService {
}
