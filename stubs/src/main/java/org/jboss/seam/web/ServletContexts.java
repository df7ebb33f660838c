/* Stand-in for JBoss Seam 2 (not served by any registry): the part of its API that the program uses. */
package org.jboss.seam.web;

import javax.servlet.http.HttpServletRequest;

import org.jboss.seam.contexts.ServletLifecycle;

public class ServletContexts {

	private static final ServletContexts INSTANCE = new ServletContexts();

	public static ServletContexts instance() {
		return INSTANCE;
	}

	public HttpServletRequest getRequest() {
		return ServletLifecycle.getCurrentRequest();
	}
}
