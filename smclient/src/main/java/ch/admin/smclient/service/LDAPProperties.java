/*
 * Exposes the ldap.-prefixed keys of the mandant settings. Each getter reads the wrapped
 * Properties at call time and returns null for an absent key. authenticationType defaults to
 * "simple", and isLdapEnabled is true only for the value "true" in any case.
 */
package ch.admin.smclient.service;

import java.util.Properties;

/**
 * The ldap.* settings of a mandant's smclient.properties.
 */
public class LDAPProperties {

	public static final String DEFAULT_ADMIN_ROLE = "Admin";
	public static final String DEFAULT_ACTIVEUSER_ROLE = "ActiveUser";
	public static final String DEFAULT_PASSIVEUSER_ROLE = "PassiveUser";
	public static final String DEFAULT_SUPERUSER_ROLE = "SuperUser";

	/**
	 * The reference is kept as passed, so later changes to the Properties show through the
	 * getters.
	 */
	private final Properties properties;

	public LDAPProperties(Properties properties) {
		this.properties = properties;
	}

	private String get(String key) {
		return properties.getProperty("ldap." + key);
	}

	public boolean isLdapEnabled() {
		return Boolean.parseBoolean(get("enabled"));
	}

	public String getProviderURL() {
		return get("providerURL");
	}

	public String getAuthenticationType() {
		// This getter bypasses get() so it can supply the "simple" default.
		return properties.getProperty("ldap.authenticationType", "simple");
	}

	public String getBaseFilter() {
		return get("baseFilter");
	}

	public String getBaseCtxDN() {
		return get("baseCtxDN");
	}

	public String getLanguageAttributeID() {
		return get("languageAttributeID");
	}

	public String getBindDN() {
		return get("bindDN");
	}

	public String getBindCredential() {
		return get("bindCredential");
	}

	public String getRolesCtxDN() {
		return get("rolesCtxDN");
	}

	public String getRoleFilter() {
		return get("roleFilter");
	}

	public String getRoleAttributeID() {
		return get("roleAttributeID");
	}

	public String getAdminRoleMapper() {
		return get("adminRoleMapper");
	}

	public String getActiveUserRoleMapper() {
		return get("activeUserRoleMapper");
	}

	public String getPassiveUserRoleMapper() {
		return get("passiveUserRoleMapper");
	}

	public String getSuperUserRoleMapper() {
		return get("superUserRoleMapper");
	}
}
