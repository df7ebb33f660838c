/* Stand-in for JBoss Seam 2 (not served by any registry): the part of its API that the program uses. */
package org.jboss.seam.contexts;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.faces.application.FacesMessage;
import javax.faces.context.ExternalContext;
import javax.faces.context.ExternalContextWrapper;
import javax.faces.context.FacesContext;
import javax.faces.context.FacesContextWrapper;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.jboss.seam.Component;
import org.jboss.seam.ScopeType;
import org.jboss.seam.core.Events;
import org.springframework.core.io.FileSystemResourceLoader;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.mock.web.MockServletContext;

/**
 * The host's part: begins and ends the application, sessions and requests. A request installs a
 * FacesContext whose session map is the Seam session context. The web application's folder is the
 * system property "seam.webapp.dir" (default: the working folder).
 */
public final class ServletLifecycle {

	private static final String SESSION_CONTEXT = "org.jboss.seam.sessionContext";
	private static final String CONVERSATION_CONTEXT = "org.jboss.seam.conversationContext";

	private static ServletContext servletContext;

	private static final ThreadLocal<MockHttpServletRequest> request = new ThreadLocal<MockHttpServletRequest>();

	private ServletLifecycle() {
	}

	public static ServletContext getCurrentServletContext() {
		return servletContext;
	}

	public static HttpServletRequest getCurrentRequest() {
		return request.get();
	}

	/**
	 * Registers the components, then raises org.jboss.seam.postInitialization.
	 */
	public static void beginApplication() {
		String dir = new File(System.getProperty("seam.webapp.dir", ".")).getAbsolutePath();
		servletContext = new MockServletContext("file:" + dir, new FileSystemResourceLoader());
		Contexts.application = new Context(ScopeType.APPLICATION);
		Component.scan();
		beginCall();
		try {
			Events.instance().raiseEvent("org.jboss.seam.postInitialization");
		} finally {
			endCall();
		}
	}

	/**
	 * Stops the asynchronous schedule and runs the @Destroy methods of the application scope.
	 */
	public static void endApplication() {
		Component.shutdownScheduler();
		beginCall();
		try {
			destroy(Contexts.application);
		} finally {
			endCall();
			Contexts.application = null;
		}
	}

	public static HttpSession beginSession() {
		MockHttpSession session = new MockHttpSession(servletContext);
		session.setAttribute(SESSION_CONTEXT, new Context(ScopeType.SESSION));
		return session;
	}

	public static void endSession(HttpSession session) {
		destroy((Context) session.getAttribute(CONVERSATION_CONTEXT));
		destroy((Context) session.getAttribute(SESSION_CONTEXT));
		session.invalidate();
	}

	/**
	 * Begins a request of the given session; a parameter value is a String or a String[].
	 */
	public static void beginRequest(HttpSession session, Map<String, ?> parameters) {
		MockHttpServletRequest servletRequest = new MockHttpServletRequest(servletContext);
		servletRequest.setSession(session);
		for (Map.Entry<String, ?> parameter : parameters.entrySet()) {
			Object value = parameter.getValue();
			if (value instanceof String[]) {
				servletRequest.addParameter(parameter.getKey(), (String[]) value);
			} else {
				servletRequest.addParameter(parameter.getKey(), String.valueOf(value));
			}
		}
		request.set(servletRequest);
		Contexts.session.set((Context) session.getAttribute(SESSION_CONTEXT));
		Context conversation = (Context) session.getAttribute(CONVERSATION_CONTEXT);
		Contexts.conversation.set(conversation == null ? new Context(ScopeType.CONVERSATION) : conversation);
		Contexts.page.set(new Context(ScopeType.PAGE));
		beginCall();
		new RequestFacesContext(servletRequest);
	}

	/**
	 * Ends the request; a conversation that is not long-running ends with it.
	 */
	public static void endRequest() {
		MockHttpServletRequest servletRequest = request.get();
		try {
			endCall();
			destroy(Contexts.page.get());
			Context conversation = Contexts.conversation.get();
			HttpSession session = servletRequest.getSession();
			if (conversation.longRunning) {
				session.setAttribute(CONVERSATION_CONTEXT, conversation);
			} else {
				session.removeAttribute(CONVERSATION_CONTEXT);
				destroy(conversation);
			}
		} finally {
			FacesContext facesContext = FacesContext.getCurrentInstance();
			if (facesContext != null) {
				facesContext.release();
			}
			Contexts.page.remove();
			Contexts.conversation.remove();
			Contexts.session.remove();
			request.remove();
		}
	}

	/**
	 * Begins an event context for a call outside a request, such as an asynchronous method.
	 */
	public static void beginCall() {
		Contexts.event.set(new Context(ScopeType.EVENT));
	}

	public static void endCall() {
		try {
			destroy(Contexts.event.get());
		} finally {
			Contexts.event.remove();
		}
	}

	/**
	 * @Begin: promotes the current conversation to long-running.
	 */
	public static void beginConversation(boolean join) {
		Context conversation = Contexts.conversation.get();
		if (conversation != null) {
			if (conversation.longRunning && !join) {
				throw new IllegalStateException("begin method invoked from a long-running conversation, try using @Begin(join=true)");
			}
			conversation.longRunning = true;
		}
	}

	/**
	 * @End: the conversation ends with the current request.
	 */
	public static void endConversation() {
		Context conversation = Contexts.conversation.get();
		if (conversation != null) {
			conversation.longRunning = false;
		}
	}

	private static void destroy(Context context) {
		if (context != null) {
			for (Object value : new ArrayList<Object>(context.getMap().values())) {
				Component.destroy(value);
			}
			context.getMap().clear();
		}
	}

	/**
	 * The FacesContext of a request; it keeps the messages that the program adds to it.
	 */
	static class RequestFacesContext extends FacesContextWrapper {

		private final ExternalContext externalContext;
		private final List<FacesMessage> messages = new ArrayList<FacesMessage>();

		RequestFacesContext(final HttpServletRequest servletRequest) {
			externalContext = new ExternalContextWrapper() {
				@Override
				public ExternalContext getWrapped() {
					return null;
				}

				@Override
				public Map<String, Object> getSessionMap() {
					return Contexts.getSessionContext().getMap();
				}

				@Override
				public Object getRequest() {
					return servletRequest;
				}

				@Override
				public Object getContext() {
					return servletContext;
				}
			};
			setCurrentInstance(this);
		}

		@Override
		public FacesContext getWrapped() {
			return null;
		}

		@Override
		public ExternalContext getExternalContext() {
			return externalContext;
		}

		@Override
		public void addMessage(String clientId, FacesMessage message) {
			messages.add(message);
		}

		@Override
		public List<FacesMessage> getMessageList() {
			return messages;
		}

		@Override
		public void release() {
			setCurrentInstance(null);
		}
	}
}
