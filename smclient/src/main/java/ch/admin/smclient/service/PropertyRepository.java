package ch.admin.smclient.service;

import ch.admin.smclient.model.Property;
import ch.admin.smclient.process.util.ContextInitializationHelper;
import ch.admin.smclient.util.ServicesUtil;

/**
 * The properties of each mandant, such as timeout.time and keep.deleted.time.
 */
public class PropertyRepository {

	/**
	 * The mandant's property of that name, or null.
	 */
	public Property findByName(String sedexId, String name) {
		return ServicesUtil.getComponent(ContextInitializationHelper.class).transaction(em -> em
				.createQuery("select p from Property p where p.mandant.sedexId = :sedexId and p.name = :name", Property.class)
				.setParameter("sedexId", sedexId).setParameter("name", name).getResultList().stream().findFirst().orElse(null));
	}

	public void persist(Property property) {
		ServicesUtil.getComponent(ContextInitializationHelper.class).transaction(em -> em.merge(property));
	}
}
