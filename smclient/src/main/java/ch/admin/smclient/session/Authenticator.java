/*
 * Checks a login for one mandant, identified by a sedexId, and fills the Seam identity, the
 * session-scoped user and the UI language. authenticate picks the mandant, handles the reserved
 * super-user ID, loads the mandant's LDAP settings and default locale, and then runs either a
 * database check or an LDAP check. Both checks fall back to the super-user lookup in some failure
 * cases: an unknown or roleless database user, an empty password, or a failed LDAP bind. The LDAP
 * path binds as the user to verify the password, reads a language attribute, then searches role
 * entries and maps configured group names onto the four default roles.
 */
package ch.admin.smclient.session;

import ch.admin.smclient.model.Role;
import ch.admin.smclient.model.User;
import ch.admin.smclient.service.FileRepository;
import ch.admin.smclient.service.LDAPProperties;
import ch.admin.smclient.service.MandantRepository;
import ch.admin.smclient.service.PropertyRepository;
import ch.admin.smclient.service.postfach.AdminService;
import ch.admin.smclient.webbeans.admin.PropertyUpdateBean.DBProperties;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.regex.Matcher;

import javax.faces.model.SelectItem;
import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.Rdn;

import org.apache.commons.lang3.StringUtils;
import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.In;
import org.jboss.seam.annotations.Logger;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Out;
import org.jboss.seam.core.SeamResourceBundle;
import org.jboss.seam.international.LocaleSelector;
import org.jboss.seam.log.Log;
import org.jboss.seam.security.Credentials;
import org.jboss.seam.web.ServletContexts;

@Name("authenticator")
public class Authenticator {

    /**
     * Reserved sedexId that skips mandant settings and goes straight to the super-user check.
     */
    static final String SUPER_USER_MANDANT = "smClient-su";
    @Logger
    private Log log;

    @In
    SmClientIdentity identity;

    /**
     * Outjected into the session after each call, so every path assigns it, including isSuperUser,
     * which may set it to null.
     */
    @Out(scope = ScopeType.SESSION)
    User user;

    @In
    Credentials credentials;

    @In
    private AdminService adminService;

    @In("org.jboss.seam.international.localeSelector")
    LocaleSelector localeSelector;

    @In
    FileRepository fileRepository;

    @In
    PropertyRepository propertyRepository;

    @In
    MandantRepository mandantRepository;

    /**
     * Filled on the first authenticate call and reused by later calls on the same instance.
     */
    private LDAPProperties ldapProperties;

    public boolean authenticate() {

        // check user, log in
        String sedexId = identity.getSedexId();

        // Falls keine Mandanten-ID mitgeliefert wurde, nehme die erste ID
        if (sedexId == null) {
            // Without a mandant in the identity, the first mandant in the repository's list is
            // used; an empty list makes get(0) throw.
            sedexId = mandantRepository.findAll().get(0).getSedexId();
        }

        // Prüfe, ob man sich als Superuser anmelden will
        if (SUPER_USER_MANDANT.equals(sedexId)) {
            SeamResourceBundle.clearCache();
            return isSuperUser();
        }

        if (ldapProperties == null) {
            ldapProperties = fileRepository.getLDAPProperties(sedexId);
        }

        // Locale.setDefault changes the default for the whole JVM, not just this session.
        Locale.setDefault(new Locale(fileRepository.getDefaultLocale(sedexId)));

        // Cleared after the default locale changes so the message bundles are looked up again.
        SeamResourceBundle.clearCache();

        // Choose LDAP or database authentication
        if (ldapProperties.isLdapEnabled()) {
            return authWithLDAP(sedexId);
        } else {
            return authWithDB(sedexId);
        }
    }

    protected boolean authWithDB(final String sedexId) {
        log.debug("authenticating {0} using DB", credentials.getUsername());

        user = adminService.getUserByName(credentials.getUsername(), sedexId);

        // A user who is not found, or who has no roles, is retried as a super user rather than
        // refused outright.
        if (user != null && user.getRole() != null && !user.getRole().isEmpty()) {

            if (user.equalsPassword(credentials.getPassword())) {
                identity.setUser(user);

                // copy the roles
                for (Role role : user.getRole()) {
                    identity.addRole(role.getName());
                }

                localeSelector.selectLanguage(user.getDefaultLanguage());

                try {
                    // The mandant's timeout property is in minutes; a missing property or a
                    // non-numeric value is caught below and the login still succeeds.
                    String timeout = propertyRepository.findByName(sedexId, DBProperties.TIMEOUT.getValue()).getValue();
                    int timeOut = Integer.parseInt(timeout);
                    log.debug("Session time out is {0} min", timeOut);
                    // setMaxInactiveInterval takes seconds, so a stored value of 30 becomes 1800.
                    ServletContexts.instance().getRequest().getSession().setMaxInactiveInterval(timeOut * 60);
                } catch (Exception ex) {
                    log.error("e-0430 | Can't update session timeout", ex);
                }

                return true;
            } else {
                return false; // password must be wrong
            }
        } else {
            return isSuperUser();
        }
    }

    protected boolean authWithLDAP(final String sedexId) {
        final String username = credentials.getUsername();
        // For LDAP the user is built fresh, not read from the database, and starts with an empty
        // role list that addRole fills.
        user = new User();
        user.setUsername(username);
        user.setMandant(mandantRepository.findById(sedexId));
        user.setRole(new ArrayList<Role>());

        log.info("authenticating {0} using LDAP", username);

        final Hashtable<String, String> env = new Hashtable<String, String>();
        // Uses the JDK's built-in LDAP provider.
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        env.put(Context.PROVIDER_URL, ldapProperties.getProviderURL());
        env.put(Context.SECURITY_AUTHENTICATION, ldapProperties.getAuthenticationType());
        final String baseFilter = ldapProperties.getBaseFilter();
        final String baseCtxDN = ldapProperties.getBaseCtxDN();
        // Rdn.escapeValue keeps commas and similar characters in the name from splitting the DN;
        // with baseFilter uid, name smith and base ou=users, the principal is uid=smith,ou=users.
        final String userDN = baseFilter + "=" + Rdn.escapeValue(username) + "," + baseCtxDN;
        env.put(Context.SECURITY_PRINCIPAL, userDN);
        env.put(Context.SECURITY_CREDENTIALS, credentials.getPassword());
        // A simple bind with an empty password is an anonymous one, which checks no password.
        if (StringUtils.isEmpty(credentials.getPassword())) {
            return isSuperUser();
        }

        // Bind as the user to check the password, then read the user's language
        try (AutoClosableInitialLdapContext ctx = new AutoClosableInitialLdapContext(env)) {
            try {
                // Get the user's language
                final SearchControls ctls = new SearchControls();
                // OBJECT_SCOPE looks only at the user's own entry named by userDN.
                ctls.setSearchScope(SearchControls.OBJECT_SCOPE);

                // Filter
                final String filter = "(" + baseFilter + "=" + escapeLdapFilter(username) + ")";

                final NamingEnumeration result = ctx.search(userDN, filter, ctls);
                // next() throws if nothing matches; that, and a missing language attribute, are
                // caught by the inner catch.
                final SearchResult sr = (SearchResult) result.next();

                final String languageAttributeID = ldapProperties.getLanguageAttributeID();

                final String ldapLang = sr.getAttributes().get(languageAttributeID).get().toString();

                // A supported locale whose value is a prefix of the LDAP value is taken, so de-CH
                // matches de; with no match the current selector language is kept.
                final String lang = fromSupportedLanguage(ldapLang, localeSelector.getSupportedLocales()).orElseGet(() -> {
                    final String defLang = localeSelector.getLanguage();
                    log.warn("w-0432 | Unable to set user's language: '{0}'. Probably not a supported language. Default '{1}' will be used.", ldapLang, defLang);
                    return defLang;
                });

                log.info("Set language {0}", lang);
                localeSelector.selectLanguage(lang);
                user.setDefaultLanguage(lang);
            } catch (Exception ex) {
                // if we fail to get the language we set a default
                String defaultLocale = localeSelector.getLanguage();
                // A failed language lookup does not fail the login; the bind already succeeded.
                user.setDefaultLanguage(defaultLocale);

                log.warn("w-0432 | Unable to read user's language {0} {1} will be used", ex.getMessage(), defaultLocale);
            }
        } catch (Exception ex) {
            // A failed bind is retried as a super-user login, and only a login that also fails
            // there is logged.
            boolean su = isSuperUser();
            if (!su) {
                log.info("i-0430 | login failed {0}", ex);
            }
            return su;
        }

        // start now to check the roles
        if (ldapProperties.getBindDN() != null) {
            // use the bind DN for role searches
            env.put(Context.SECURITY_PRINCIPAL, ldapProperties.getBindDN());
            // Without a bind DN the environment still carries the user's DN and password, so the
            // role search runs as the user.
            env.put(Context.SECURITY_CREDENTIALS, ldapProperties.getBindCredential());
        }

        // check user's roles
        try (AutoClosableInitialLdapContext ctx = new AutoClosableInitialLdapContext(env)) {
            final SearchControls ctls = new SearchControls();
            final String rolesCtxDN = ldapProperties.getRolesCtxDN();
            final String roleFilter = ldapProperties.getRoleFilter();
            final String roleAttributeID = ldapProperties.getRoleAttributeID();
            // Only the role attribute is fetched from each matching entry.
            ctls.setReturningAttributes(new String[]{roleAttributeID});
            // ONELEVEL_SCOPE searches the direct children of rolesCtxDN, not deeper levels.
            ctls.setSearchScope(SearchControls.ONELEVEL_SCOPE);
            // The literal 'username' placeholder, quotes included, is replaced by the
            // filter-escaped name; quoteReplacement stops the backslashes from escaping from being
            // read as group references.
            String filter = roleFilter.replaceAll("'username'", Matcher.quoteReplacement(escapeLdapFilter(username)));

            NamingEnumeration results = ctx.search(rolesCtxDN, filter, ctls);
            while (results != null && results.hasMore()) {
                SearchResult sr = (SearchResult) results.next();
                Attributes attrs = sr.getAttributes();
                // An entry without the role attribute throws here and the whole login returns
                // false.
                NamingEnumeration roles = attrs.get(roleAttributeID).getAll();

                while (roles.hasMoreElements()) {
                    String role = roles.nextElement().toString();
                    log.debug("Role {0}", role);
                    // Each LDAP value is checked against all four mappers independently, and
                    // addRole appends without checking for duplicates.
                    if (role.equals(ldapProperties.getAdminRoleMapper())) {
                        log.info("Mapping role {0} to {1}", role, LDAPProperties.DEFAULT_ADMIN_ROLE);
                        addRole(LDAPProperties.DEFAULT_ADMIN_ROLE);
                    }
                    if (role.equals(ldapProperties.getActiveUserRoleMapper())) {
                        log.info("Mapping role {0} to {1}", role, LDAPProperties.DEFAULT_ACTIVEUSER_ROLE);
                        addRole(LDAPProperties.DEFAULT_ACTIVEUSER_ROLE);
                    }
                    if (role.equals(ldapProperties.getPassiveUserRoleMapper())) {
                        log.info("Mapping role {0} to {1}", role, LDAPProperties.DEFAULT_PASSIVEUSER_ROLE);
                        addRole(LDAPProperties.DEFAULT_PASSIVEUSER_ROLE);
                    }
                    if (role.equals(ldapProperties.getSuperUserRoleMapper())) {
                        log.info("Mapping role {0} to {1}", role, LDAPProperties.DEFAULT_SUPERUSER_ROLE);
                        addRole(LDAPProperties.DEFAULT_SUPERUSER_ROLE);
                    }
                }
            }
            // The identity gets the user only after every role has been read.
            identity.setUser(user);
        } catch (Exception ex) {
            log.warn("w-0431 | unable to read user's roles {0}", ex);
            // A role-search failure refuses the login even though the password bind succeeded.
            return false;
        }

        return true;
    }

    // Escapes the LDAP filter special characters of a value
    private static String escapeLdapFilter(final String value) {
        if (value == null) {
            return null;
        }
        // Escapes each of backslash, star, parentheses and NUL as a backslash plus two hex digits,
        // so a*b becomes a\2ab.
        final StringBuilder sb = new StringBuilder();
        for (char c : value.toCharArray()) {
            switch (c) {
                case '\\':
                    sb.append("\\5c");
                    break;
                case '*':
                    sb.append("\\2a");
                    break;
                case '(':
                    sb.append("\\28");
                    break;
                case ')':
                    sb.append("\\29");
                    break;
                case '\0':
                    sb.append("\\00");
                    break;
                default:
                    sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Turns each SelectItem value into a string and returns one that prefixes ldapLang; an empty
     * list gives an empty Optional, and findAny fixes no choice when several match.
     */
    Optional<String> fromSupportedLanguage(final String ldapLang, final List<SelectItem> supportedLocales) {
        return supportedLocales.stream().map(si -> String.valueOf(si.getValue())).filter(locale -> ldapLang.startsWith(String.valueOf(locale)))
                .findAny();
    }

    /**
     * Looks up the super user by user name alone, independent of the mandant, and replaces the
     * user field with the result.
     */
    private boolean isSuperUser() {
        boolean result = false;
        user = adminService.getSuperUser(credentials.getUsername());
        // An unknown name returns false without touching the identity or the language.
        if (user == null) {
            return result;
        }

        if (user.equalsPassword(credentials.getPassword())) {
            identity.setUser(user);

            // copy the roles
            for (Role role : user.getRole()) {
                identity.addRole(role.getName());
            }

            localeSelector.selectLanguage(user.getDefaultLanguage());
            result = true;
        } else {
            result = false; // password must be wrong
        }

        SeamResourceBundle.getBundle().getKeys();

        return result;
    }

    /**
     * Keeps the user's role list and the identity's roles in step.
     */
    private void addRole(final String role) {
        user.getRole().add(new Role(role));
        identity.addRole(role);
    }

    /**
     * Lets an LDAP context be used in try-with-resources; close swallows its exceptions so closing
     * cannot replace the bind or search outcome.
     */
    private static class AutoClosableInitialLdapContext extends InitialLdapContext implements AutoCloseable {

        AutoClosableInitialLdapContext(final Hashtable<?, ?> environment) throws NamingException {
            // No request controls are sent with the bind.
            super(environment, null);
        }

        @Override
        public void close() {
            try {
                super.close();
            } catch (Exception ignored) {
            }
        }
    }
}
