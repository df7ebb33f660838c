package ch.admin.smclient.service.exceptions;

/**
 * A message's file is in use and cannot be read or moved.
 */
public class MessageLockedException extends SmClientApplicationException {

	private static final long serialVersionUID = 1L;

	public MessageLockedException(String messageId, Throwable cause) {
		super("message " + messageId + " is locked", "error.message.locked", cause, messageId);
	}
}
