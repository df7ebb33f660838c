package ch.admin.smclient.session;

import ch.admin.smclient.model.User;

import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.AutoCreate;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Scope;
import org.jboss.seam.security.Identity;

/**
 * The identity of the session: the sedex ID chosen at login, the user and the roles.
 */
@Name("identity")
@Scope(ScopeType.SESSION)
@AutoCreate
public class SmClientIdentity extends Identity {

	public String getSedexId() {
		throw new UnsupportedOperationException("issue 5");
	}

	public User getUser() {
		throw new UnsupportedOperationException("issue 5");
	}

	public void setUser(User user) {
		throw new UnsupportedOperationException("issue 5");
	}
}
