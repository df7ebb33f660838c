/* Stand-in for JBoss Seam 2 (not served by any registry): the part of its API that the program uses. */
package org.jboss.seam.security;

import java.util.HashSet;
import java.util.Set;

/**
 * The roles of the logged-in user; the program's session component extends it.
 */
public class Identity {

	private final Set<String> roles = new HashSet<String>();

	public boolean addRole(String role) {
		return roles.add(role);
	}

	public boolean hasRole(String role) {
		return roles.contains(role);
	}
}
