package ch.admin.smclient.service;

import ch.admin.smclient.model.Domain;

import java.io.File;

/**
 * The folders below the home folder (system property ch.admin.smclient.home, default
 * "sample-home"). Each folder exists once it is asked for.
 */
public class DirectoryRepository {

	public static final String HOME_PROPERTY = "ch.admin.smclient.home";

	public File getHome() {
		return new File(System.getProperty(HOME_PROPERTY, "sample-home")).getAbsoluteFile();
	}

	public File getDatabaseDir() {
		return dir("db");
	}

	public File getPluginDir() {
		return dir("plugins");
	}

	/**
	 * The mandant's config folder; it is not created, as a mandant without one cannot be active.
	 */
	public File getConfigDir(String sedexId) {
		return new File(getHome(), sedexId + File.separator + "config");
	}

	public File getSmclientInbox(String sedexId, Domain domain) {
		return dir(sedexId, domainName(domain), "inbox");
	}

	public File getSmclientOutbox(String sedexId, Domain domain) {
		return dir(sedexId, domainName(domain), "outbox");
	}

	/**
	 * Where the zips of the mandant's imported messages are kept.
	 */
	public File getMessageDir(String sedexId) {
		return dir(sedexId, "messages");
	}

	/**
	 * The inbound zips that could not be imported.
	 */
	public File getFailedDir(String sedexId) {
		return dir(sedexId, "failed");
	}

	public File getExportDir(String sedexId) {
		return dir(sedexId, "export");
	}

	public File getBackupDir(String sedexId) {
		return dir(sedexId, "backup");
	}

	private static String domainName(Domain domain) {
		return domain == null ? DomainParameters.STANDARD.getName() : domain.getName();
	}

	private File dir(String... path) {
		File dir = new File(getHome(), String.join(File.separator, path));
		dir.mkdirs();
		return dir;
	}
}
