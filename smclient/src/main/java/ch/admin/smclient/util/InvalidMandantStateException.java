package ch.admin.smclient.util;

/**
 * A mandant cannot change to the requested state, for example when it has no config folder.
 */
public class InvalidMandantStateException extends Exception {

	private static final long serialVersionUID = 1L;

	private final String name;

	public InvalidMandantStateException(String name, String message) {
		super(message);
		this.name = name;
	}

	/**
	 * The sedex ID of the mandant.
	 */
	public String getName() {
		return name;
	}
}
