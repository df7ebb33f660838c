/*
 * Drives Authenticator the way the login form does, for database users, the super user and an
 * LDAP-backed mandant. start launches an in-memory LDAP server on a free loopback port. It copies
 * the sample mandant's config to a second mandant and rewrites that copy to turn LDAP on and point
 * at the server's port. It then persists both mandants, a database user and a session timeout
 * property, and only after that begins the Seam application. Each login opens its own session and
 * request, fills the credentials and the identity's sedex ID, and calls authenticate. endRequest
 * closes both after each test, and inside a test it is called so that the next login starts fresh.
 */
package ch.admin.smclient.session;

import static ch.admin.smclient.TestHome.SEDEX_ID;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.admin.smclient.TestHome;
import ch.admin.smclient.model.Mandant;
import ch.admin.smclient.model.Property;
import ch.admin.smclient.model.Role;
import ch.admin.smclient.model.User;
import ch.admin.smclient.process.util.ContextInitializationHelper;
import ch.admin.smclient.util.ServicesUtil;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedSimpleBindRequest;
import com.unboundid.ldap.listener.interceptor.InMemoryOperationInterceptor;
import com.unboundid.ldap.sdk.SimpleBindRequest;

import java.io.File;
import java.net.InetAddress;
import java.util.Collections;

import javax.servlet.http.HttpSession;

import org.apache.commons.io.FileUtils;
import org.jboss.seam.Component;
import org.jboss.seam.contexts.Contexts;
import org.jboss.seam.contexts.ServletLifecycle;
import org.jboss.seam.international.LocaleSelector;
import org.jboss.seam.security.Credentials;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Logins through Authenticator, as the login form runs it.
 */
class AuthenticatorTest {

	/**
	 * Sedex ID of the mandant whose config copy is switched to authenticate against the in-memory
	 * LDAP server.
	 */
	private static final String LDAP_MANDANT = "T2-000002-1";

	/**
	 * Shared by all tests. It is started once in start and shut down in stop.
	 */
	private static InMemoryDirectoryServer directory;

	/**
	 * Session of the latest login, so that endRequest can end it and assertions can read its
	 * timeout.
	 */
	private HttpSession session;

	@BeforeAll
	static void start() throws Exception {
		File home = TestHome.create();
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=ch");
		// Port 0 lets the server pick a free port. getListenPort reads it back when the mandant's
		// config is rewritten.
		config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), 0, null));
		// like a directory that takes a simple bind with an empty password as an anonymous bind
		config.addInMemoryOperationInterceptor(new InMemoryOperationInterceptor() {
			@Override
			public void processSimpleBindRequest(InMemoryInterceptedSimpleBindRequest request) {
				// A bind with an empty password is swapped for an anonymous bind, which the server
				// accepts. The last assertion of the LDAP test relies on this to show that the
				// authenticator refuses an empty password itself.
				if (request.getRequest().getPassword().getValueLength() == 0) {
					request.setRequest(new SimpleBindRequest());
				}
			}
		});
		directory = new InMemoryDirectoryServer(config);
		directory.add("dn: dc=example,dc=ch", "objectClass: domain", "dc: example");
		directory.add("dn: ou=people,dc=example,dc=ch", "objectClass: organizationalUnit", "ou: people");
		// lena is a member of all three groups added below. The LDAP test expects smclient-admin
		// and smclient-active to give Admin and ActiveUser, and "other" to give no role.
		directory.add("dn: uid=lena,ou=people,dc=example,dc=ch", "objectClass: inetOrgPerson", "uid: lena", "cn: Lena", "sn: Meier",
				"preferredLanguage: fr", "userPassword: secret");
		directory.add("dn: ou=roles,dc=example,dc=ch", "objectClass: organizationalUnit", "ou: roles");
		for (String role : new String[] { "smclient-admin", "smclient-active", "other" }) {
			directory.add("dn: cn=" + role + ",ou=roles,dc=example,dc=ch", "objectClass: groupOfNames", "cn: " + role,
					"member: uid=lena,ou=people,dc=example,dc=ch");
		}
		directory.startListening();
		// The LDAP mandant gets a copy of the sample mandant's config folder, which is then edited
		// in place.
		File ldapConfig = new File(home, LDAP_MANDANT + "/config");
		FileUtils.copyDirectory(new File(home, SEDEX_ID + "/config"), ldapConfig);
		File settings = new File(ldapConfig, "smclient.properties");
		// Plain text replacement. It only works if the copied smclient.properties literally
		// contains "ldap.enabled=false" and "10389". Without them the mandant stays on database
		// login or points at the wrong port.
		FileUtils.writeStringToFile(settings, FileUtils.readFileToString(settings, "UTF-8").replace("ldap.enabled=false", "ldap.enabled=true")
				.replace("10389", String.valueOf(directory.getListenPort())), "UTF-8");

		// Both mandants, anna and the timeout property are written in one transaction before
		// beginApplication.
		ServicesUtil.getComponent(ContextInitializationHelper.class).transaction(em -> {
			Mandant mandant = new Mandant();
			mandant.setSedexId(SEDEX_ID);
			em.persist(mandant);
			Mandant ldapMandant = new Mandant();
			ldapMandant.setSedexId(LDAP_MANDANT);
			em.persist(ldapMandant);
			User user = new User();
			user.setUsername("anna");
			user.setNewPassword("anna-1");
			user.setDefaultLanguage("it");
			user.setMandant(mandant);
			// anna gets the seeded ActiveUser role, which the database login test checks through
			// the identity.
			user.getRole().add(em.find(Role.class, "ActiveUser"));
			em.persist(user);
			// timeout.time is in minutes. After a login the session's max inactive interval
			// becomes 30 * 60 = 1800 seconds.
			em.persist(new Property(mandant, "timeout.time", "30"));
			return null;
		});
		ServletLifecycle.beginApplication();
	}

	@AfterAll
	static void stop() {
		ServletLifecycle.endApplication();
		directory.shutDown(true);
	}

	@AfterEach
	void endRequest() {
		ServletLifecycle.endRequest();
		ServletLifecycle.endSession(session);
	}

	/**
	 * Leaves the session and request open, so callers can inspect the identity, the session
	 * context and the locale after authenticate returns.
	 */
	private boolean login(String sedexId, String username, String password) {
		session = ServletLifecycle.beginSession();
		ServletLifecycle.beginRequest(session, Collections.emptyMap());
		Credentials credentials = (Credentials) Component.getInstance("credentials");
		credentials.setUsername(username);
		credentials.setPassword(password);
		// The identity's sedex ID selects the mandant, and that mandant's config decides between
		// database and LDAP login.
		identity().setSedexId(sedexId);
		return ((Authenticator) Component.getInstance("authenticator")).authenticate();
	}

	private static SmClientIdentity identity() {
		return (SmClientIdentity) Component.getInstance("identity");
	}

	private static String language() {
		return ((LocaleSelector) Component.getInstance(LocaleSelector.NAME)).getLanguage();
	}

	@Test
	void databaseLoginWithTheRightPasswordThenTheWrongOne() {
		assertTrue(login(SEDEX_ID, "anna", "anna-1"));
		assertEquals("anna", ((User) Contexts.getSessionContext().get("user")).getUsername());
		assertTrue(identity().hasRole("ActiveUser"));
		// The locale selector takes anna's stored default language.
		assertEquals("it", language());
		assertEquals(30 * 60, session.getMaxInactiveInterval());
		// Ends the first login's request and session, so the failed second login runs on a new
		// identity that holds no role.
		endRequest();
		assertFalse(login(SEDEX_ID, "anna", "wrong"));
		assertFalse(identity().hasRole("ActiveUser"));
	}

	@Test
	void superUserThroughItsPseudoMandantAndAsFallbackOfAnUnknownUser() {
		// The pseudo mandant smClient-su with admin / Welcome-1 logs in as super user.
		assertTrue(login("smClient-su", "admin", "Welcome-1"));
		assertTrue(identity().hasRole("SuperUser"));
		endRequest();
		// Under a real mandant, the name admin falls back to the super user, whose user still
		// belongs to smClient-su. An unknown name with the same password is refused.
		assertTrue(login(SEDEX_ID, "admin", "Welcome-1"));
		assertEquals("smClient-su", identity().getUser().getMandantSedexId());
		endRequest();
		assertFalse(login(SEDEX_ID, "nobody", "Welcome-1"));
	}

	@Test
	void ldapLoginReadsTheLanguageAndMapsTheRoles() {
		assertTrue(login(LDAP_MANDANT, "lena", "secret"));
		assertEquals("fr", language());
		// preferredLanguage from the directory entry sets both the locale and the user's default
		// language.
		assertEquals("fr", identity().getUser().getDefaultLanguage());
		assertTrue(identity().hasRole("Admin") && identity().hasRole("ActiveUser"));
		assertFalse(identity().hasRole("PassiveUser") || identity().hasRole("SuperUser"));
		endRequest();
		assertFalse(login(LDAP_MANDANT, "lena", "wrong"));
		endRequest();
		assertFalse(login(LDAP_MANDANT, "lena", ""), "an empty password is no anonymous bind");
	}
}
