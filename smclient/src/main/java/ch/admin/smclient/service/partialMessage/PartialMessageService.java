package ch.admin.smclient.service.partialMessage;

import ch.admin.smclient.process.util.ContextInitializationHelper;
import ch.admin.smclient.util.ServicesUtil;

/**
 * The partial messages that other systems posted, until a user loads and sends them.
 */
public class PartialMessageService {

	/**
	 * Stores the XML for the mandant and returns its id.
	 */
	public Integer storePartialMessage(String sedexId, String xml) {
		PartialMessage message = new PartialMessage(sedexId, xml);
		persistence().transaction(em -> {
			em.persist(message);
			return null;
		});
		return message.getId();
	}

	/**
	 * The partial message of that id, or null.
	 */
	public PartialMessage getPartialMessage(Integer id) {
		return id == null ? null : persistence().transaction(em -> em.find(PartialMessage.class, id));
	}

	/**
	 * Removes the partial message; a null or unknown id does nothing.
	 */
	public void removePartialMessage(Integer id) {
		if (id != null) {
			persistence().transaction(em -> {
				PartialMessage message = em.find(PartialMessage.class, id);
				if (message != null) {
					em.remove(message);
				}
				return null;
			});
		}
	}

	private static ContextInitializationHelper persistence() {
		return ServicesUtil.getComponent(ContextInitializationHelper.class);
	}
}
