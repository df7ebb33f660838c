package ch.admin.smclient.service.exceptions;

/**
 * An error to show to the user: its text comes from the bundle key, filled with the parameters.
 */
public class SmClientApplicationException extends Exception {

	private static final long serialVersionUID = 1L;

	private final String bundleKey;

	private final Object[] params;

	public SmClientApplicationException(String message, String bundleKey, Throwable cause, Object... params) {
		super(message, cause);
		this.bundleKey = bundleKey;
		this.params = params;
	}

	public String getBundleKey() {
		return bundleKey;
	}

	public Object[] getParams() {
		return params;
	}
}
