/* Stand-in for JBoss Seam 2 (not served by any registry): the part of its API that the program uses. */
package org.jboss.seam.faces;

import java.util.ArrayList;
import java.util.List;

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
 * request ends, which discards them with its event context.
 */
@Name("facesMessages")
@Scope(ScopeType.EVENT)
@AutoCreate
public class FacesMessages {

	private final List<FacesMessage> messages = new ArrayList<FacesMessage>();

	public static FacesMessages instance() {
		return (FacesMessages) Component.getInstance("facesMessages");
	}

	public void add(Severity severity, String messageTemplate, Object... params) {
		String text = Interpolator.instance().interpolate(messageTemplate, params);
		FacesMessage.Severity[] severities = { FacesMessage.SEVERITY_INFO, FacesMessage.SEVERITY_WARN, FacesMessage.SEVERITY_ERROR,
				FacesMessage.SEVERITY_FATAL };
		messages.add(new FacesMessage(severities[severity.ordinal()], text, text));
	}

	public void addFromResourceBundle(String key, Object... params) {
		addFromResourceBundle(Severity.INFO, key, params);
	}

	public void addFromResourceBundle(Severity severity, String key, Object... params) {
		add(severity, SeamResourceBundle.getText(key), params);
	}

	public void addToControlFromResourceBundle(String id, String key, Object... params) {
		add(Severity.INFO, SeamResourceBundle.getText(key), params);
	}

	public List<FacesMessage> getCurrentMessages() {
		return new ArrayList<FacesMessage>(messages);
	}
}
