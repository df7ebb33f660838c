package ch.admin.smclient.webbeans.mailbox;

/**
 * Values for the fields of the mailbox views.
 */
public final class FiledsHelper {

	private FiledsHelper() {
	}

	/**
	 * How far back a date filter reaches.
	 */
	public enum DateInterval {
		DAY, WEEK, WEEK2, MONTH, YEAR, ALL
	}
}
