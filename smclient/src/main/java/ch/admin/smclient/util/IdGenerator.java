/*
 * Gives random UUID strings in their 36-character hyphenated form.
 */
package ch.admin.smclient.util;

import java.util.UUID;

public final class IdGenerator {

	private IdGenerator() {
	}

	/**
	 * A new unique id.
	 */
	public static String generateId() {
		return UUID.randomUUID().toString();
	}
}
