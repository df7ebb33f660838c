/*
 * Loads Mandant entities, each query in its own transaction of ContextInitializationHelper.
 */
package ch.admin.smclient.service;

import ch.admin.smclient.model.Mandant;
import ch.admin.smclient.process.util.ContextInitializationHelper;
import ch.admin.smclient.util.ServicesUtil;

import java.util.List;

public class MandantRepository {

	/**
	 * The active mandants.
	 */
	public List<Mandant> findAll() {
		// Only active mandants are listed, ordered by sedex ID; MandantService.findAllAdmin lists
		// inactive ones too.
		return ServicesUtil.getComponent(ContextInitializationHelper.class).transaction(em -> em
				.createQuery("select m from Mandant m where m.active = true order by m.sedexId", Mandant.class).getResultList());
	}

	public Mandant findById(String sedexId) {
		// Returns null for an unknown sedex ID.
		return ServicesUtil.getComponent(ContextInitializationHelper.class).transaction(em -> em.find(Mandant.class, sedexId));
	}
}
