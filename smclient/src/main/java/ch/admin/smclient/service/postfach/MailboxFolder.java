package ch.admin.smclient.service.postfach;

public enum MailboxFolder {
	INBOX,
	DELETED,
	/**
	 * Inbound zips that could not be imported; they stay files in the mandant's failed folder.
	 */
	FAILED_TO_RECEIVE
}
