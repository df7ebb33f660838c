/* Stand-in for JBoss Seam 2 (not served by any registry): the part of its API that the program uses. */
package org.jboss.seam.core;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.jboss.seam.contexts.Contexts;
import org.jboss.seam.international.LocaleSelector;

/**
 * The "messages" bundle in the locale of the session's locale selector, or the default locale.
 */
public final class SeamResourceBundle {

	private SeamResourceBundle() {
	}

	public static ResourceBundle getBundle() {
		return ResourceBundle.getBundle("messages", currentLocale());
	}

	/**
	 * The bundle's text of the key, or the key itself when the bundle lacks it.
	 */
	public static String getText(String key) {
		try {
			return getBundle().getString(key);
		} catch (MissingResourceException e) {
			return key;
		}
	}

	public static void clearCache() {
		ResourceBundle.clearCache(SeamResourceBundle.class.getClassLoader());
	}

	private static Locale currentLocale() {
		LocaleSelector selector = Contexts.getSessionContext() == null ? null
				: (LocaleSelector) Contexts.getSessionContext().get(LocaleSelector.NAME);
		return selector == null ? Locale.getDefault() : selector.getLocale();
	}
}
