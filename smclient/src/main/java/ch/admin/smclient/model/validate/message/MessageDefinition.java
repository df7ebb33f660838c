/*
 * Holds one message type: attributes set once by the constructor, a list of versions, and a
 * current version chosen with setCurrentVersion. Callers fill the versions through the list that
 * getVersions returns, since it is the live list. hasDomainOnVersion looks only at the current
 * version, so it is false until one is set.
 */
package ch.admin.smclient.model.validate.message;

import java.util.ArrayList;
import java.util.List;

/**
 * A message type of a mandant's message-list.xml, with its versions.
 */
public class MessageDefinition {

	/**
	 * One version of a message type: its namespace, its schema and an optional domain.
	 */
	public static class Version {

		private final String namespace;

		private final String schema;

		/**
		 * May be null; hasDomainOnVersion tests exactly this.
		 */
		private final String domain;

		public Version(String namespace, String schema, String domain) {
			this.namespace = namespace;
			this.schema = schema;
			this.domain = domain;
		}

		public String getNamespace() {
			return namespace;
		}

		public String getSchema() {
			return schema;
		}

		public String getDomain() {
			return domain;
		}
	}

	private String name;

	private String type;

	private String subtype;

	private String customViewName;

	private String domain;

	private boolean inFormService;

	private Answer answer;

	/**
	 * Starts empty and is handed out as is by getVersions, so adding to the returned list adds
	 * here.
	 */
	private final List<Version> versions = new ArrayList<Version>();

	/**
	 * Null until setCurrentVersion is called; nothing checks that it is one of the versions.
	 */
	private Version currentVersion;

	public MessageDefinition(String name, String type, String subtype, String customViewName, String domain, boolean inFormService,
			Answer answer) {
		this.name = name;
		this.type = type;
		this.subtype = subtype;
		this.customViewName = customViewName;
		this.domain = domain;
		this.inFormService = inFormService;
		this.answer = answer;
	}

	public String getName() {
		return name;
	}

	public String getType() {
		return type;
	}

	public String getSubtype() {
		return subtype;
	}

	public String getCustomViewName() {
		return customViewName;
	}

	public String getDomain() {
		return domain;
	}

	public boolean isInFormService() {
		return inFormService;
	}

	public Answer getAnswer() {
		return answer;
	}

	public List<Version> getVersions() {
		return versions;
	}

	public Version getCurrentVersion() {
		return currentVersion;
	}

	public void setCurrentVersion(Version currentVersion) {
		this.currentVersion = currentVersion;
	}

	/**
	 * True only when a current version is set and that version has its own domain; the domain
	 * field of this type is not consulted.
	 */
	public boolean hasDomainOnVersion() {
		return currentVersion != null && currentVersion.getDomain() != null;
	}
}
