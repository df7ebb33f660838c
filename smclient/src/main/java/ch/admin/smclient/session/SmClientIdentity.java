package ch.admin.smclient.session;

import ch.admin.smclient.model.User;

import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.AutoCreate;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Scope;
import org.jboss.seam.security.Identity;

/**
 * The identity of the session: the sedex ID chosen at login (null when none was chosen), the
 * logged-in user and, through Identity, the roles.
 */
@Name("identity")
@Scope(ScopeType.SESSION)
@AutoCreate
public class SmClientIdentity extends Identity {

	private String sedexId;

	private User user;

	public String getSedexId() {
		return sedexId;
	}

	public void setSedexId(String sedexId) {
		this.sedexId = sedexId;
	}

	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}
}
