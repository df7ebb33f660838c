/* Stand-in for JBoss Seam 2 (not served by any registry): the part of its API that the program uses. */
package org.jboss.seam.core;

import org.jboss.seam.Component;

public class Events {

	private static final Events INSTANCE = new Events();

	public static Events instance() {
		return INSTANCE;
	}

	/**
	 * Calls every @Observer of the event at once.
	 */
	public void raiseEvent(String type, Object... parameters) {
		Component.raiseEvent(type, parameters);
	}
}
