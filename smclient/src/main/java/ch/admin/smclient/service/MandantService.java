package ch.admin.smclient.service;

import ch.admin.smclient.model.Domain;
import ch.admin.smclient.model.Mandant;
import ch.admin.smclient.model.Property;
import ch.admin.smclient.process.util.ContextInitializationHelper;
import ch.admin.smclient.util.InvalidMandantStateException;
import ch.admin.smclient.util.ServicesUtil;
import ch.admin.smclient.webbeans.admin.PropertyUpdateBean.DBProperties;

import java.util.List;

public class MandantService {

	/**
	 * Default minutes of a session, and days a deleted message is kept.
	 */
	private static final String DEFAULT_TIMEOUT = "30";
	private static final String DEFAULT_KEEP_DELETED = "30";

	/**
	 * Saves the mandant. A new one gets the standard domain and its properties with their defaults.
	 */
	public void persist(Mandant mandant) {
		persistence().transaction(em -> {
			if (em.find(Mandant.class, mandant.getSedexId()) != null) {
				return em.merge(mandant);
			}
			mandant.getDomains().add(em.find(Domain.class, DomainParameters.STANDARD.getName()));
			em.persist(mandant);
			em.persist(new Property(mandant, DBProperties.TIMEOUT.getValue(), DEFAULT_TIMEOUT));
			em.persist(new Property(mandant, DBProperties.KEEP_DELETED.getValue(), DEFAULT_KEEP_DELETED));
			return mandant;
		});
	}

	/**
	 * Activates the inactive and deactivates the active of the given mandants. None changes when
	 * one that would be activated has no config folder.
	 */
	public void toggleActiveStateMandanten(List<String> sedexIds) throws InvalidMandantStateException {
		DirectoryRepository directories = ServicesUtil.getComponent(DirectoryRepository.class);
		MandantRepository mandants = ServicesUtil.getComponent(MandantRepository.class);
		for (String sedexId : sedexIds) {
			if (!mandants.findById(sedexId).isActive() && !directories.getConfigDir(sedexId).isDirectory()) {
				throw new InvalidMandantStateException(sedexId, "mandant " + sedexId + " has no config folder");
			}
		}
		persistence().transaction(em -> {
			for (String sedexId : sedexIds) {
				Mandant mandant = em.find(Mandant.class, sedexId);
				mandant.setActive(!mandant.isActive());
			}
			return null;
		});
	}

	/**
	 * Every mandant, active or not.
	 */
	public List<Mandant> findAllAdmin() {
		return persistence().transaction(em -> em.createQuery("select m from Mandant m order by m.sedexId", Mandant.class).getResultList());
	}

	private static ContextInitializationHelper persistence() {
		return ServicesUtil.getComponent(ContextInitializationHelper.class);
	}
}
