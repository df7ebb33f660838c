/* Stand-in for JBoss Seam 2 (not served by any registry): the part of its API that the program uses. */
package org.jboss.seam.contexts;

import org.jboss.seam.ScopeType;

/**
 * The contexts of the current thread; a context that is not active is null.
 */
public final class Contexts {

	static volatile Context application;

	static final ThreadLocal<Context> event = new ThreadLocal<Context>();
	static final ThreadLocal<Context> page = new ThreadLocal<Context>();
	static final ThreadLocal<Context> conversation = new ThreadLocal<Context>();
	static final ThreadLocal<Context> session = new ThreadLocal<Context>();

	private Contexts() {
	}

	public static Context getApplicationContext() {
		return application;
	}

	public static Context getEventContext() {
		return event.get();
	}

	public static Context getPageContext() {
		return page.get();
	}

	public static Context getConversationContext() {
		return conversation.get();
	}

	public static Context getSessionContext() {
		return session.get();
	}

	public static Context getContext(ScopeType scope) {
		switch (scope) {
		case APPLICATION:
			return getApplicationContext();
		case SESSION:
			return getSessionContext();
		case CONVERSATION:
			return getConversationContext();
		case PAGE:
			return getPageContext();
		case EVENT:
			return getEventContext();
		default:
			return null;
		}
	}

	/**
	 * Searches event, page, conversation, session and application, in that order.
	 */
	public static Object lookupInStatefulContexts(String name) {
		for (ScopeType scope : new ScopeType[] { ScopeType.EVENT, ScopeType.PAGE, ScopeType.CONVERSATION, ScopeType.SESSION,
				ScopeType.APPLICATION }) {
			Context context = getContext(scope);
			Object value = context == null ? null : context.get(name);
			if (value != null) {
				return value;
			}
		}
		return null;
	}
}
