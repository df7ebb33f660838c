/* Stand-in for JBoss Seam 2 (not served by any registry): the part of its API that the program uses. */
package org.jboss.seam.faces;

import java.util.ArrayList;
import java.util.List;
import java.util.MissingResourceException;

import javax.faces.application.FacesMessage;

import org.jboss.seam.Component;
import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.AutoCreate;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Scope;
import org.jboss.seam.core.Interpolator;
import org.jboss.seam.core.SeamResourceBundle;
import org.jboss.seam.international.StatusMessage.Severity;

/**
 * The messages of the request, interpolated when added; the host reads them back before the
 * request ends, which clears them.
 */
@Name("facesMessages")
@Scope(ScopeType.CONVERSATION)
@AutoCreate
public class FacesMessages {

	private final List<FacesMessage> messages = new ArrayList<FacesMessage>();

	private final List<String> controls = new ArrayList<String>();

	public static FacesMessages instance() {
		return (FacesMessages) Component.getInstance("facesMessages");
	}

	public void add(Severity severity, String messageTemplate, Object... params) {
		addToControl(null, severity, messageTemplate, params);
	}

	public void addFromResourceBundle(String key, Object... params) {
		addFromResourceBundle(Severity.INFO, key, params);
	}

	public void addFromResourceBundle(Severity severity, String key, Object... params) {
		addToControl(null, severity, bundleText(key), params);
	}

	public void addToControlFromResourceBundle(String id, String key, Object... params) {
		addToControl(id, Severity.INFO, bundleText(key), params);
	}

	private static String bundleText(String key) {
		try {
			return SeamResourceBundle.getBundle().getString(key);
		} catch (MissingResourceException e) {
			return key;
		}
	}

	private void addToControl(String id, Severity severity, String template, Object... params) {
		String text = Interpolator.instance().interpolate(template, params);
		FacesMessage.Severity[] severities = { FacesMessage.SEVERITY_INFO, FacesMessage.SEVERITY_WARN, FacesMessage.SEVERITY_ERROR,
				FacesMessage.SEVERITY_FATAL };
		messages.add(new FacesMessage(severities[severity.ordinal()], text, text));
		controls.add(id);
	}

	public List<FacesMessage> getCurrentMessages() {
		return new ArrayList<FacesMessage>(messages);
	}

	public List<FacesMessage> getCurrentMessagesForControl(String id) {
		List<FacesMessage> result = new ArrayList<FacesMessage>();
		for (int i = 0; i < messages.size(); i++) {
			if (id.equals(controls.get(i))) {
				result.add(messages.get(i));
			}
		}
		return result;
	}

	public void clear() {
		messages.clear();
		controls.clear();
	}
}
