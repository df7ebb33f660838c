/*
 * Looks up Domain entities, each lookup in its own transaction of ContextInitializationHelper.
 */
package ch.admin.smclient.service;

import ch.admin.smclient.model.Domain;
import ch.admin.smclient.process.util.ContextInitializationHelper;
import ch.admin.smclient.util.ServicesUtil;

import java.util.List;

public class DomainRepository {

	/**
	 * The domains of a mandant.
	 */
	public List<Domain> findAll(String sedexId) {
		// Domains are reached by joining from the Mandant and sorted by name; an unknown sedex ID
		// gives an empty list.
		return ServicesUtil.getComponent(ContextInitializationHelper.class).transaction(em -> em
				.createQuery("select d from Mandant m join m.domains d where m.sedexId = :sedexId order by d.name", Domain.class)
				.setParameter("sedexId", sedexId).getResultList());
	}

	public Domain findByName(String name) {
		// The name is the Domain's key; find returns null when there is no match.
		return ServicesUtil.getComponent(ContextInitializationHelper.class).transaction(em -> em.find(Domain.class, name));
	}
}
