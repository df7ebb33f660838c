package ch.admin.smclient.process;

import ch.admin.smclient.model.Audit;
import ch.admin.smclient.model.Message;
import ch.admin.smclient.process.util.ContextInitializationHelper;
import ch.admin.smclient.util.ServicesUtil;

import java.util.Date;

import javax.persistence.EntityManager;

/**
 * Records the state changes of messages.
 */
public class AuditTrail {

	/**
	 * Sets the message's state and last change, saves it (a new message is inserted) and adds an
	 * audit of the change. Returns the saved message.
	 */
	public Message persistMessage(Message message, Message.MessageState state, String username, String description) {
		Date now = new Date();
		message.setCurrentState(state.getCode());
		message.setLastChange(now);
		return ServicesUtil.getComponent(ContextInitializationHelper.class).transaction(em -> {
			Message saved = message.getId() == null ? persist(em, message) : em.merge(message);
			em.persist(new Audit(saved, state.getCode(), now, username, description));
			return saved;
		});
	}

	private static Message persist(EntityManager em, Message message) {
		em.persist(message);
		return message;
	}
}
