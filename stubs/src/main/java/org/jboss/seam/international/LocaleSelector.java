/* Stand-in for JBoss Seam 2 (not served by any registry): the part of its API that the program uses. */
package org.jboss.seam.international;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.faces.model.SelectItem;

import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.AutoCreate;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Scope;

/**
 * The session's language. The supported locales are the web application's configuration: the
 * system property "seam.supportedLocales" (default "de,fr,it,en").
 */
@Name(LocaleSelector.NAME)
@Scope(ScopeType.SESSION)
@AutoCreate
public class LocaleSelector {

	public static final String NAME = "org.jboss.seam.international.localeSelector";

	private String language;

	public void selectLanguage(String language) {
		this.language = language;
	}

	public String getLanguage() {
		return language == null ? Locale.getDefault().getLanguage() : language;
	}

	public Locale getLocale() {
		return new Locale(getLanguage());
	}

	public List<SelectItem> getSupportedLocales() {
		List<SelectItem> items = new ArrayList<SelectItem>();
		for (String locale : System.getProperty("seam.supportedLocales", "de,fr,it,en").split(",")) {
			items.add(new SelectItem(locale.trim(), new Locale(locale.trim()).getDisplayLanguage()));
		}
		return items;
	}
}
