package ch.admin.smclient.process.util;

import ch.admin.smclient.model.Domain;
import ch.admin.smclient.model.Mandant;
import ch.admin.smclient.plugins.FileMonitor;
import ch.admin.smclient.plugins.PluginListener;
import ch.admin.smclient.service.DirectoryRepository;
import ch.admin.smclient.service.DomainRepository;
import ch.admin.smclient.service.MandantRepository;
import ch.admin.smclient.util.ServicesUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.EntityTransaction;
import javax.persistence.Persistence;

import org.apache.commons.io.IOUtils;
import org.jboss.seam.Component;

/**
 * Prepares what the running program needs, and holds the persistence unit: an H2 database in the
 * home folder's db/, whose schema Hibernate makes and whose first start runs /seed.sql.
 */
public class ContextInitializationHelper {

	private EntityManagerFactory entityManagerFactory;

	/**
	 * Opens the database, creates the folders of the active mandants, registers the plug-in jars
	 * and has FileMonitor watch their folder for PluginListener (an application component, so the
	 * monitor's soft reference to it stays reachable); FileMonitor's @Destroy stops the watch.
	 */
	public void contextInitialized() {
		getEntityManagerFactory();
		DirectoryRepository directories = ServicesUtil.getComponent(DirectoryRepository.class);
		for (Mandant mandant : ServicesUtil.getComponent(MandantRepository.class).findAll()) {
			for (Domain domain : ServicesUtil.getComponent(DomainRepository.class).findAll(mandant.getSedexId())) {
				directories.getSmclientInbox(mandant.getSedexId(), domain);
				directories.getSmclientOutbox(mandant.getSedexId(), domain);
			}
		}
		File pluginDir = directories.getPluginDir();
		PluginListener pluginListener = (PluginListener) Component.getInstance("pluginListener");
		FileMonitor fileMonitor = (FileMonitor) Component.getInstance("fileMonitor");
		fileMonitor.addFile(pluginDir);
		fileMonitor.addListener(pluginListener);
		// the jars already there; a later change is the monitor's
		pluginListener.fileChanged(pluginDir);
	}

	/**
	 * Closes the persistence unit; the next use opens it again.
	 */
	public synchronized void contextDestroyed() {
		if (entityManagerFactory != null) {
			entityManagerFactory.close();
			entityManagerFactory = null;
		}
	}

	public synchronized EntityManagerFactory getEntityManagerFactory() {
		if (entityManagerFactory == null) {
			Map<String, String> settings = new HashMap<String, String>();
			String db = ServicesUtil.getComponent(DirectoryRepository.class).getDatabaseDir().getAbsolutePath();
			settings.put("javax.persistence.jdbc.url", "jdbc:h2:file:" + db + "/smclient");
			entityManagerFactory = Persistence.createEntityManagerFactory("smclient", settings);
			seed();
		}
		return entityManagerFactory;
	}

	/**
	 * Runs the work in a transaction of a new entity manager, which it closes afterwards.
	 */
	public <T> T transaction(Function<EntityManager, T> work) {
		EntityManager em = getEntityManagerFactory().createEntityManager();
		EntityTransaction tx = em.getTransaction();
		try {
			tx.begin();
			T result = work.apply(em);
			tx.commit();
			return result;
		} finally {
			if (tx.isActive()) {
				tx.rollback();
			}
			em.close();
		}
	}

	private void seed() {
		transaction(em -> {
			if (((Number) em.createQuery("select count(r) from Role r").getSingleResult()).longValue() == 0) {
				for (String statement : readSeed().split(";")) {
					if (!statement.trim().isEmpty()) {
						em.createNativeQuery(statement).executeUpdate();
					}
				}
			}
			return null;
		});
	}

	private String readSeed() {
		try (InputStream in = getClass().getResourceAsStream("/seed.sql")) {
			return IOUtils.toString(in, StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}
}
