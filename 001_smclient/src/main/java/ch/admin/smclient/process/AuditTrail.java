package ch.admin.smclient.process;

import ch.admin.smclient.model.Message;

/**
 * Records the state changes of messages.
 */
public class AuditTrail {

	public void persistMessage(Message message, Message.MessageState state, String username, String description) {
		throw new UnsupportedOperationException("issue 12");
	}
}
