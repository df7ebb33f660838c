/*
 * Runs the admin screens' jobs through their Seam beans in one shared session, in the order fixed
 * by @Order. Each test builds on the state the earlier ones leave. Test 1 activates SEDEX_ID and
 * creates bob. Test 2 creates carl and then deletes him. Test 3 changes the session timeout to 45.
 * Test 4 works on the same database and home. start begins the application, the session and a
 * first request as super user. Tests open further requests with request, newRequest swaps the
 * current request for one with new parameters, and endRequest closes the last request after each
 * test.
 */
package ch.admin.smclient.webbeans.admin;

import static ch.admin.smclient.TestHome.SEDEX_ID;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.admin.smclient.TestHome;
import ch.admin.smclient.model.Mandant;
import ch.admin.smclient.model.Role;
import ch.admin.smclient.model.User;
import ch.admin.smclient.service.MandantRepository;
import ch.admin.smclient.service.PropertyRepository;
import ch.admin.smclient.service.postfach.AdminService;
import ch.admin.smclient.util.ServicesUtil;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.faces.application.FacesMessage;
import javax.servlet.http.HttpSession;

import org.apache.commons.io.FileUtils;
import org.jboss.seam.Component;
import org.jboss.seam.contexts.Contexts;
import org.jboss.seam.contexts.ServletLifecycle;
import org.jboss.seam.faces.FacesMessages;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The admin screens' jobs, run through their beans in one session, in order.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class AdministrationTest {

	/**
	 * Mandant ID with no config folder in the home directory, so activating it is refused.
	 */
	private static final String NO_CONFIG = "T9-000009-1";

	/**
	 * Resolved during class initialisation, which happens before start runs.
	 */
	private static final AdminService ADMIN = ServicesUtil.getComponent(AdminService.class);

	private static File home;

	private static HttpSession session;

	@BeforeAll
	static void start() throws Exception {
		home = TestHome.create();
		// 3600000 milliseconds is one hour. It is set before beginApplication.
		System.setProperty("ch.admin.smclient.startupWaitMillis", "3600000");
		ServletLifecycle.beginApplication();
		session = ServletLifecycle.beginSession();
		// The first request acts as super user admin. The first test uses it without calling
		// request itself.
		request(Collections.emptyMap(), ADMIN.getSuperUser("admin"));
	}

	@AfterEach
	void endRequest() {
		ServletLifecycle.endRequest();
	}

	@AfterAll
	static void stop() {
		ServletLifecycle.endSession(session);
		ServletLifecycle.endApplication();
	}

	/**
	 * Each request sets the session's user again, so a test can act as a different user from one
	 * request to the next.
	 */
	private static void request(Map<String, ?> parameters, User user) {
		ServletLifecycle.beginRequest(session, parameters);
		Contexts.getSessionContext().set("user", user);
	}

	private static void newRequest(Map<String, ?> parameters, User user) {
		ServletLifecycle.endRequest();
		request(parameters, user);
	}

	private static String messages() {
		// Joins all current summaries with "|", so one assertion checks both which messages appear
		// and their order.
		return FacesMessages.instance().getCurrentMessages().stream().map(FacesMessage::getSummary).collect(Collectors.joining("|"));
	}

	private static AdminBean adminBean() {
		return (AdminBean) Component.getInstance("adminBean");
	}

	@Test
	@Order(1)
	void superUserCreatesAndActivatesAMandantWithItsAdmin() {
		// SEDEX_ID is submitted twice. The second persist is refused with the duplicate message,
		// which is the only message expected. NO_CONFIG is stored but has no config folder.
		for (String sedexId : new String[] { SEDEX_ID, SEDEX_ID, NO_CONFIG }) {
			adminBean().createNewMandant();
			adminBean().getSelectedMandant().setSedexId(sedexId);
			adminBean().persist();
		}
		assertEquals("A mandant with this sedex ID exists already.", messages());
		Mandant mandant = ServicesUtil.getComponent(MandantRepository.class).findById(SEDEX_ID);
		// A new mandant gets the standard domain and keep.deleted.time 30.
		assertEquals("standard", mandant.getDomains().iterator().next().getName());
		assertEquals("30", ServicesUtil.getComponent(PropertyRepository.class).findByName(SEDEX_ID, "keep.deleted.time").getValue());

		// The "boxes" parameter lists the selected mandants. Because NO_CONFIG is among them, the
		// toggle is refused, and findAll stays empty, so SEDEX_ID is not activated either.
		newRequest(Map.of("boxes", new String[] { NO_CONFIG, SEDEX_ID }), ADMIN.getSuperUser("admin"));
		adminBean().toggleActiveStateMandant();
		assertEquals("The mandant " + NO_CONFIG + " has no config folder and cannot be activated.", messages());
		assertTrue(ServicesUtil.getComponent(MandantRepository.class).findAll().isEmpty());
		newRequest(Map.of("boxes", new String[] { SEDEX_ID }), ADMIN.getSuperUser("admin"));
		adminBean().toggleActiveStateMandant();
		assertEquals(SEDEX_ID, ServicesUtil.getComponent(MandantRepository.class).findAll().get(0).getSedexId());

		adminBean().createNewMandant();
		// After createNewMandant the bean's selected user serves as the new user form, here filled
		// in as bob.
		User bob = adminBean().getSelectedUser();
		bob.setMandant(mandant);
		bob.setUsername("bob");
		@SuppressWarnings("unchecked")
		Map<String, Role> roles = (Map<String, Role>) Component.getInstance("roleMapper");
		// roleMapper is keyed by display name. The super-user role is not offered, and
		// "Administrator" maps to the role named Admin.
		assertFalse(roles.containsKey("Super user"));
		bob.setRole(List.of(roles.get("Administrator")));
		adminBean().setPassword1("bob-1");
		adminBean().setPassword2("bob-1");
		adminBean().saveUser();
		User saved = ADMIN.getUserByName("bob", SEDEX_ID);
		assertTrue(saved.equalsPassword("bob-1") && "Admin".equals(saved.getRole().get(0).getName()));
	}

	@Test
	@Order(2)
	void adminSavesUsersRefusingTheDuplicateTheMismatchAndTheEmptyPassword() {
		request(Collections.emptyMap(), ADMIN.getUserByName("bob", SEDEX_ID));
		// Each row is username, password1, password2: a duplicate bob, mismatched passwords, an
		// empty password, and a valid carl. The three refusals appear in that order, and only carl
		// is saved, leaving bob and carl.
		String[][] attempts = { { "bob", "x", "x" }, { "carl", "a", "b" }, { "carl", "", "" }, { "carl", "c", "c" } };
		for (String[] attempt : attempts) {
			adminBean().setNewUser();
			adminBean().getSelectedUser().setUsername(attempt[0]);
			adminBean().setPassword1(attempt[1]);
			adminBean().setPassword2(attempt[2]);
			adminBean().saveUser();
		}
		assertEquals("A user with this username exists already.|The passwords do not match.|Enter a password.", messages());
		assertEquals(2, adminBean().getUsers().size());

		User carl = ADMIN.getUserByName("carl", SEDEX_ID);
		// "boxes" now holds carl's ID, and the request runs as carl. After the delete only bob is
		// listed.
		newRequest(Map.of("boxes", new String[] { String.valueOf(carl.getId()) }), carl);
		adminBean().deleteSelectedUser();
		assertEquals("bob", adminBean().getUsers().get(0).getUsername());
		assertEquals(1, adminBean().getUsers().size());
	}

	@Test
	@Order(3)
	void propertiesUpdateRefusesABadValue() {
		request(Collections.emptyMap(), ADMIN.getUserByName("bob", SEDEX_ID));
		PropertyUpdateBean bean = (PropertyUpdateBean) Component.getInstance("propertyUpdateBean");
		// A non-numeric session timeout is refused, and the stored value stays 30.
		bean.getSessionTimeOut().setValue("abc");
		bean.updateProperties();
		assertEquals("The values could not be saved.", messages());
		assertEquals("30", ServicesUtil.getComponent(PropertyRepository.class).findByName(SEDEX_ID, "timeout.time").getValue());
		// The interval before the second attempt. A valid session timeout paired with a bad delete
		// timeout must leave it unchanged.
		int interval = session.getMaxInactiveInterval();
		String keep = bean.getDeleteTimeOut().getValue();
		bean.getSessionTimeOut().setValue("45");
		bean.getDeleteTimeOut().setValue("x");
		bean.updateProperties();
		assertEquals(interval, session.getMaxInactiveInterval(), "a bad delete timeout applies no session timeout");
		bean.getDeleteTimeOut().setValue(keep);
		// With the delete timeout put back, 45 is saved and the session interval becomes 45 * 60 =
		// 2700 seconds.
		bean.updateProperties();
		assertEquals("45", ServicesUtil.getComponent(PropertyRepository.class).findByName(SEDEX_ID, "timeout.time").getValue());
		assertEquals(45 * 60, session.getMaxInactiveInterval());
	}

	@Test
	@Order(4)
	void backupThenAChangeThenRestore() throws Exception {
		request(Collections.emptyMap(), ADMIN.getUserByName("bob", SEDEX_ID));
		BackupBean backup = (BackupBean) Component.getInstance("backupBean");
		// Restoring before any backup gives "There is no backup of the data.", the first of the
		// three expected messages.
		backup.restoreDB();
		backup.backupDB();
		File settings = new File(home, SEDEX_ID + "/config/smclient.properties");
		String original = FileUtils.readFileToString(settings, "UTF-8");
		// After the backup, both the config file and bob are changed. restoreDB brings bob back,
		// and restoreFiles brings back the original text of the file.
		FileUtils.writeStringToFile(settings, "changed", "UTF-8");
		ADMIN.deleteUsers(List.of(ADMIN.getUserByName("bob", SEDEX_ID).getId()));
		backup.restoreDB();
		backup.restoreFiles();
		assertEquals("There is no backup of the data.|The data has been restored.|The files have been restored.", messages());
		assertNotNull(ADMIN.getUserByName("bob", SEDEX_ID));
		assertEquals(original, FileUtils.readFileToString(settings, "UTF-8"));
	}
}
