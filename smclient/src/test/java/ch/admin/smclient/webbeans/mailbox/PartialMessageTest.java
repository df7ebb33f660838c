/*
 * Starts the application and its REST endpoint on a free local port. It posts partial message XML
 * over HTTP and loads stored partials into the compose form through the partial message loader,
 * within requests on one shared session. PARTIAL is a type 1001/000101 message with no message id,
 * and the tests derive accepted, refused and imported variants from it by string replacement. The
 * inbox is seeded before startup with one valid zip and one non-zip, so the queue statistics and
 * dead letter endpoints have an import result to report.
 */
package ch.admin.smclient.webbeans.mailbox;

import static ch.admin.smclient.TestHome.SEDEX_ID;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.admin.smclient.Main;
import ch.admin.smclient.TestHome;
import ch.admin.smclient.model.Mandant;
import ch.admin.smclient.model.User;
import ch.admin.smclient.service.DirectoryRepository;
import ch.admin.smclient.service.MandantService;
import ch.admin.smclient.service.MessageParser;
import ch.admin.smclient.service.exceptions.SmClientApplicationException;
import ch.admin.smclient.service.partialMessage.PartialMessageService;
import ch.admin.smclient.util.ServicesUtil;
import ch.admin.smclient.util.ZipTool;

import java.io.File;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse;
import java.net.http.HttpResponse.BodyHandlers;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.servlet.http.HttpSession;

import org.apache.commons.io.FileUtils;
import org.jboss.seam.Component;
import org.jboss.seam.contexts.Contexts;
import org.jboss.seam.contexts.ServletLifecycle;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Partial messages posted over REST and loaded into the compose form; the dead letters and counts. */
class PartialMessageTest {

	/**
	 * Header fields use the c prefix; variants below insert a messageId before the subject, drop
	 * the subject, or change the schema version or type.
	 */
	static final String PARTIAL = "<message xmlns='http://www.example.ch/xmlns/sample-1001-000101/2' xmlns:c='http://www.example.ch/xmlns/sample-common/1'>"
			+ "<header><c:recipientId>T2-000002-1</c:recipientId><c:messageType>1001</c:messageType><c:subMessageType>000101</c:subMessageType>"
			+ "<c:subject>Partial</c:subject></header><content>"
			+ "<reference>AB-1234</reference><description>A request</description><category>request</category><quantity>2</quantity>"
			+ "<dueDate>2030-01-31</dueDate></content></message>";
	/**
	 * Used to store partials directly and to check that a loaded or refused one is gone
	 * afterwards.
	 */
	static final PartialMessageService STORE = ServicesUtil.getComponent(PartialMessageService.class);
	static final DirectoryRepository DIRS = ServicesUtil.getComponent(DirectoryRepository.class);
	/**
	 * Base URL of the REST resources, set once the port is known.
	 */
	static String rest;
	/**
	 * Returned by Main.startRest and closed in stop() before the application ends.
	 */
	static AutoCloseable server;
	static HttpSession session;

	@BeforeAll
	static void start() throws Exception {
		TestHome.create();
		System.setProperty("ch.admin.smclient.startupWaitMillis", "0");
		Mandant m = new Mandant();
		m.setSedexId(SEDEX_ID);
		m.setActive(true);
		ServicesUtil.getComponent(MandantService.class).persist(m);
		File inbox = DIRS.getSmclientInbox(SEDEX_ID, null);
		FileUtils.writeStringToFile(new File(inbox, "broken.zip"), "no zip", UTF_8);
		File xml = new File(Files.createTempDirectory("msg").toFile(), "message.xml");
		// The imported copy carries messageId a, which PARTIAL lacks.
		FileUtils.writeStringToFile(xml, PARTIAL.replace("<c:subject>", "<c:messageId>a</c:messageId><c:subject>"), UTF_8);
		ZipTool.createZipFile(new File(inbox, "a.zip"), List.of(xml), xml.getParent());
		ServletLifecycle.beginApplication();
		int port;
		// Binding port 0 lets the system pick a free port, which is read and released, then given
		// to the REST server.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		server = Main.startRest(port);
		rest = "http://127.0.0.1:" + port + "/seam/resource/rest/";
		session = ServletLifecycle.beginSession();
		User user = new User();
		user.setMandant(new Mandant());
		user.getMandant().setSedexId(SEDEX_ID);
		// The user is set on the session inside a request, since the session context is reached
		// through one.
		request(Map.of(), () -> {
			Contexts.getSessionContext().set("user", user);
			return null;
		});
	}

	@AfterAll
	static void stop() throws Exception {
		server.close();
		ServletLifecycle.endApplication();
	}

	/**
	 * A null xml sends a GET; otherwise the request is a POST with an application/xml body, and
	 * the response body comes back as text.
	 */
	static HttpResponse<String> http(String path, String xml) throws Exception {
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(rest + path));
		request = xml == null ? request : request.header("Content-Type", "application/xml").POST(BodyPublishers.ofString(xml));
		return HttpClient.newHttpClient().send(request.build(), BodyHandlers.ofString());
	}

	/**
	 * Exceptions from the callable pass out after endRequest runs in finally, which the refusal
	 * test relies on with assertThrows.
	 */
	static <T> T request(Map<String, ?> parameters, Callable<T> view) throws Exception {
		ServletLifecycle.beginRequest(session, parameters);
		try {
			return view.call();
		} finally {
			ServletLifecycle.endRequest();
		}
	}

	/**
	 * Returns the view to show for the partial named by the request's id parameter.
	 */
	static String load() throws Exception {
		return ((PartialMessageLoader) Component.getInstance("partialMessageLoader")).load();
	}

	@Test
	void aPostedPartialMessageIsLoadedSavedToTheOutboxAndRemoved() throws Exception {
		// A body that is not XML gives 400 and a path id other than the persisted mandant's gives
		// 404; a valid post returns 200 with the stored id as body.
		assertEquals(400, http("partialMessage/" + SEDEX_ID, "no xml").statusCode());
		assertEquals(404, http("partialMessage/T9-000009-9", PARTIAL).statusCode());
		HttpResponse<String> posted = http("partialMessage/" + SEDEX_ID, PARTIAL);
		assertEquals(200, posted.statusCode());
		Integer id = Integer.valueOf(posted.body());
		request(Map.of("id", id), () -> {
			assertEquals("/compose/compose-form.xhtml", load());
			Component.getInstance("messageTypes"); // the compose view's type menu begins the conversation
			assertEquals("Partial", ((ComposeBean) Component.getInstance("composeBean")).getSubject());
			assertEquals(List.of("T2-000002-1"), ((AddressBookBean) Component.getInstance("addressBookBean")).getRecipients());
			return null;
		});
		// A later request on the same session saves the loaded form; afterwards the outbox holds
		// one message whose XML contains the subject, and the stored partial is gone.
		assertEquals("thanks", request(Map.of(), () -> ((ComposeBean) Component.getInstance("composeBean")).save(Component.getInstance("messageObject"))));
		File[] outbox = DIRS.getSmclientOutbox(SEDEX_ID, null).listFiles();
		assertTrue(outbox.length == 1 && new String(MessageParser.readMessageXml(outbox[0]), UTF_8).contains(">Partial<"));
		assertNull(STORE.getPartialMessage(id));
	}

	@Test
	void refusedPartialMessagesThrowTheirKeyAndAreDeleted() throws Exception {
		// the sample has no type outside the form service: this copy's list takes the notice out of it
		File list = new File(DIRS.getConfigDir(SEDEX_ID), "message-list.xml");
		// The edited file stays in the config directory for the rest of the class.
		FileUtils.writeStringToFile(list, FileUtils.readFileToString(list, UTF_8).replace("formService=\"true\" domain=\"standard\" customViewName",
				"formService=\"false\" domain=\"standard\" customViewName"), UTF_8);
		// Each key names the refusal expected for its variant: a messageId set, no subject, schema
		// version 9, version 1 instead of 2, type 9999, and type 1002.
		Map<String, String> refused = Map.of("field.notAllowed", PARTIAL.replace("<c:subject>", "<c:messageId>1</c:messageId><c:subject>"),
				"field.missing", PARTIAL.replace("<c:subject>Partial</c:subject>", ""),
				"unknown.schema", PARTIAL.replace("000101/2", "000101/9"),
				"version.not.valid", PARTIAL.replace("000101/2", "000101/1"),
				"not.allowed.to.send", PARTIAL.replace(">1001<", ">9999<"),
				"notInFormService", PARTIAL.replace("1001-000101/2", "1002-000101/1").replace(">1001<", ">1002<"));
		for (Map.Entry<String, String> partial : refused.entrySet()) {
			// Stored directly through the service, not over REST.
			Integer id = STORE.storePartialMessage(SEDEX_ID, partial.getValue());
			SmClientApplicationException e = assertThrows(SmClientApplicationException.class, () -> request(Map.of("id", id), () -> load()));
			assertEquals("compose.partial.error." + partial.getKey(), e.getBundleKey());
			// A refused partial is deleted as well as rejected.
			assertNull(STORE.getPartialMessage(id));
		}
		// With no id parameter the loader reports that no message is available.
		assertEquals("compose.partial.error.message.not.available",
				assertThrows(SmClientApplicationException.class, () -> request(Map.of(), () -> load())).getBundleKey());
	}

	@Test
	void deadLettersAndCountsAnswerAfterAnImportWithOneFailure() throws Exception {
		String counts = "INBOX=1\nDELETED=0\nFAILED_TO_RECEIVE=1";
		String answer = "";
		// The import result may arrive after startup, so the counts are polled up to 300 times at
		// 50 ms until they match.
		for (int i = 0; i < 300 && !answer.equals(counts); i++) {
			Thread.sleep(50);
			answer = http("queueStats/" + SEDEX_ID, null).body();
		}
		assertEquals(counts, answer);
		// The dead letter endpoint answers with the failed file's name.
		assertEquals("broken.zip", http("dlq/" + SEDEX_ID, null).body());
	}
}
