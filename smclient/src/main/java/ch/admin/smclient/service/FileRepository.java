/*
 * Reads a mandant's configuration from its config folder, as found by DirectoryRepository. Nothing
 * is cached: each settings getter reloads smclient.properties, each definition lookup reparses
 * message-list.xml, and each catalog lookup builds a new CatalogManager, so file edits show on the
 * next call. getMessageDefinition, getAnswer, getSchemaFile and getFormServiceMessageDefinitions
 * all filter the list built by getMessageDefinitions.
 */
package ch.admin.smclient.service;

import ch.admin.smclient.model.validate.message.Answer;
import ch.admin.smclient.model.validate.message.MessageDefinition;
import ch.admin.smclient.util.ServicesUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Properties;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.apache.xml.resolver.Catalog;
import org.apache.xml.resolver.CatalogManager;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * Reads a mandant's config folder: smclient.properties, message-list.xml, the catalogs
 * catalog.xml and catalog-public.xml, and the schemas/ they point at.
 */
public class FileRepository {

	/**
	 * Gives 60 when the key is absent; a non-numeric value throws NumberFormatException.
	 */
	public int getFileChangeInterval(String sedexId) {
		return Integer.parseInt(getSettings(sedexId).getProperty("file.change.interval", "60"));
	}

	public int getBackupTime(String sedexId) {
		// Gives 2 when the key is absent, and is parsed like the interval above.
		return Integer.parseInt(getSettings(sedexId).getProperty("backup.hour", "2"));
	}

	public String getDefaultLocale(String sedexId) {
		return getSettings(sedexId).getProperty("default.locale", "de");
	}

	/**
	 * The prefix of the message ids that the mandant creates.
	 */
	public String getPrefixNumber(String sedexId) {
		// Gives the empty string when unset, meaning no prefix.
		return getSettings(sedexId).getProperty("message.id.prefix", "");
	}

	public LDAPProperties getLDAPProperties(String sedexId) {
		return new LDAPProperties(getSettings(sedexId));
	}

	public File getCatalogXml(String sedexId) {
		return new File(getConfigDir(sedexId), "catalog.xml");
	}

	/**
	 * The catalog that maps each namespace, as public id, to its schema.
	 */
	public File getCatalogWithPublicReferences(String sedexId) {
		return new File(getConfigDir(sedexId), "catalog-public.xml");
	}

	/**
	 * The URL string of the namespace's schema, or null when the catalog knows no such namespace.
	 */
	public String getSchemaLocation(String sedexId, String namespace) {
		try {
			// A new manager is built on each call, so edits to catalog-public.xml are picked up.
			Catalog catalog = catalogManager(getCatalogWithPublicReferences(sedexId)).getCatalog();
			// The system id is null, so only the namespace, taken as public id, is matched.
			return catalog.resolvePublic(namespace, null);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * A manager of that catalog file alone, not of the JVM-wide static catalog.
	 */
	public static CatalogManager catalogManager(File catalog) {
		CatalogManager manager = new CatalogManager();
		// This avoids failing or warning when no CatalogManager.properties is present.
		manager.setIgnoreMissingProperties(true);
		// Each manager therefore gets its own Catalog instance instead of the shared JVM-wide one.
		manager.setUseStaticCatalog(false);
		manager.setCatalogFiles(catalog.getAbsolutePath());
		return manager;
	}

	/**
	 * The URL string of the schema of the type's current version.
	 */
	public String getSchemaFile(String sedexId, String type, String subtype) {
		MessageDefinition definition = getMessageDefinition(sedexId, type, subtype);
		// getMessageDefinition returns null for an unlisted type, so the type and subtype must be
		// listed in message-list.xml.
		String schema = definition.getCurrentVersion().getSchema();
		// The schema attribute is resolved against config/schemas and returned as a file: URI
		// string.
		return new File(getConfigDir(sedexId), "schemas" + File.separator + schema).toURI().toString();
	}

	/**
	 * The definition of that type and subtype, or null.
	 */
	public MessageDefinition getMessageDefinition(String sedexId, String type, String subtype) {
		// The subtype is compared with StringUtils.equals, so a null subtype matches a definition
		// without one.
		return getMessageDefinitions(sedexId).stream().filter(d -> d.getType().equals(type) && StringUtils.equals(d.getSubtype(), subtype))
				.findFirst().orElse(null);
	}

	public Optional<Answer> getAnswer(String sedexId, String type, String subtype) {
		MessageDefinition definition = getMessageDefinition(sedexId, type, subtype);
		// An unlisted type and a definition without an answer both give an empty Optional.
		return Optional.ofNullable(definition == null ? null : definition.getAnswer());
	}

	public List<MessageDefinition> getFormServiceMessageDefinitions(String sedexId) {
		return getMessageDefinitions(sedexId).stream().filter(MessageDefinition::isInFormService).collect(Collectors.toList());
	}

	/**
	 * The definitions of message-list.xml. A version marked current="true" is the current one,
	 * otherwise the last.
	 */
	public List<MessageDefinition> getMessageDefinitions(String sedexId) {
		Document document;
		try {
			// The file is parsed on every call; a missing or malformed file becomes an
			// IllegalStateException.
			document = new SAXReader().read(new File(getConfigDir(sedexId), "message-list.xml"));
		} catch (DocumentException e) {
			throw new IllegalStateException("cannot read the message list of " + sedexId, e);
		}
		List<MessageDefinition> definitions = new ArrayList<MessageDefinition>();
		for (Element message : document.getRootElement().elements("message")) {
			Element answer = message.element("answer");
			MessageDefinition definition = new MessageDefinition(message.attributeValue("name"), message.attributeValue("type"),
					message.attributeValue("subtype"), message.attributeValue("customViewName"), message.attributeValue("domain"),
					Boolean.parseBoolean(message.attributeValue("formService")),
					answer == null ? null : new Answer(answer.attributeValue("type"), answer.attributeValue("subtype")));
			boolean marked = false;
			for (Element version : message.elements("version")) {
				MessageDefinition.Version v = new MessageDefinition.Version(version.attributeValue("namespace"),
						version.attributeValue("schema"), version.attributeValue("domain"));
				definition.getVersions().add(v);
				// Until a marked version is seen, each version replaces the current one. For
				// versions A, B (current="true"), C: A is set, then B is set and marked becomes
				// true, then C is skipped. With no marks, C wins. If two versions are marked, the
				// later one wins.
				if (!marked || Boolean.parseBoolean(version.attributeValue("current"))) {
					definition.setCurrentVersion(v);
					marked |= Boolean.parseBoolean(version.attributeValue("current"));
				}
			}
			definitions.add(definition);
		}
		return definitions;
	}

	private Properties getSettings(String sedexId) {
		Properties settings = new Properties();
		// A missing smclient.properties throws UncheckedIOException, from every getter that uses
		// the settings.
		try (InputStream in = new FileInputStream(new File(getConfigDir(sedexId), "smclient.properties"))) {
			settings.load(in);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return settings;
	}

	private File getConfigDir(String sedexId) {
		return ServicesUtil.getComponent(DirectoryRepository.class).getConfigDir(sedexId);
	}
}
