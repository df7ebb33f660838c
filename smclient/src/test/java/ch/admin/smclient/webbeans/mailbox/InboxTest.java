/*
 * Seeds an inbox directory with two valid zips and one plain-text file named broken.zip, starts
 * the application, and waits until its own import has taken in the two messages and moved the
 * broken file aside. Later tests check the imported rows and use the inbox toolbar bean to delete,
 * restore, print, export and mark them, and they test the purge of old deleted messages. Each
 * toolbar action runs inside request(), which begins a request on the shared session with the
 * checked message ids as the msgCheckBox parameter and returns that request's faces messages.
 * Database reads and writes run in their own transactions through the persistence helper.
 */
package ch.admin.smclient.webbeans.mailbox;

import static ch.admin.smclient.TestHome.SEDEX_ID;
import static ch.admin.smclient.service.postfach.MailboxFolder.DELETED;
import static ch.admin.smclient.service.postfach.MailboxFolder.FAILED_TO_RECEIVE;
import static ch.admin.smclient.service.postfach.MailboxFolder.INBOX;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.admin.smclient.DeletedMessageCheck;
import ch.admin.smclient.TestHome;
import ch.admin.smclient.model.Audit;
import ch.admin.smclient.model.Domain;
import ch.admin.smclient.model.Mandant;
import ch.admin.smclient.model.Message;
import ch.admin.smclient.model.Property;
import ch.admin.smclient.model.User;
import ch.admin.smclient.process.util.ContextInitializationHelper;
import ch.admin.smclient.service.DirectoryRepository;
import ch.admin.smclient.service.postfach.MailboxFolder;
import ch.admin.smclient.service.postfach.MailboxService;
import ch.admin.smclient.session.SmClientIdentity;
import ch.admin.smclient.util.ServicesUtil;
import ch.admin.smclient.util.ZipTool;
import ch.admin.smclient.webbeans.admin.PropertyUpdateBean.DBProperties;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javax.faces.application.FacesMessage;
import javax.servlet.http.HttpSession;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.time.DateUtils;
import org.jboss.seam.Component;
import org.jboss.seam.contexts.ServletLifecycle;
import org.jboss.seam.faces.FacesMessages;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The scheduled import, the purge and the inbox toolbar, as the program runs them. */
class InboxTest {

	/**
	 * Resolved when the class is loaded, before start() sets any property or begins the
	 * application.
	 */
	static final MailboxService MAILBOX = ServicesUtil.getComponent(MailboxService.class);
	static final DirectoryRepository DIRS = ServicesUtil.getComponent(DirectoryRepository.class);
	/**
	 * Persisted in start(), active and in the standard domain; it also owns the deleted messages
	 * the tests add.
	 */
	static Mandant mandant;
	static HttpSession session;
	/**
	 * The printer stub writes here, one file per printed message, as the print test expects.
	 */
	static File printer;

	@BeforeAll
	static void start() throws Exception {
		TestHome.create();
		printer = Files.createTempDirectory("printer").toFile();
		System.setProperty("stubs.printer.dir", printer.getPath());
		System.setProperty("ch.admin.smclient.startupWaitMillis", "0");
		mandant = persistence().transaction(em -> {
			Mandant m = new Mandant();
			m.setSedexId(SEDEX_ID);
			m.setActive(true);
			m.getDomains().add(em.find(Domain.class, "standard"));
			em.persist(m);
			return m;
		});
		// Written before beginApplication, so the files already lie in the inbox at startup; a.zip
		// and b.zip differ in message id and in the XML entry name.
		File inbox = DIRS.getSmclientInbox(SEDEX_ID, null);
		zip(new File(inbox, "a.zip"), "a", "message.xml");
		zip(new File(inbox, "b.zip"), "b", "message_000001.xml");
		FileUtils.writeStringToFile(new File(inbox, "broken.zip"), "no zip", UTF_8);
		ServletLifecycle.beginApplication();
		session = ServletLifecycle.beginSession();
		User user = new User();
		user.setMandant(mandant);
		// One request with nothing checked, used only to set the user on the identity component.
		request(List.of(), t -> ((SmClientIdentity) Component.getInstance("identity")).setUser(user));
		// Waits for two stored inbox messages and one file in the failed directory.
		await(() -> MAILBOX.getNumberOfMessages(SEDEX_ID, INBOX) == 2 && DIRS.getFailedDir(SEDEX_ID).list().length == 1);
	}

	@AfterAll
	static void stop() {
		ServletLifecycle.endApplication();
	}

	static ContextInitializationHelper persistence() {
		return ServicesUtil.getComponent(ContextInitializationHelper.class);
	}

	static void zip(File zip, String id, String name) throws Exception {
		// Each message gets its own temporary directory, which is passed as the base for the zip;
		// header values are those the import test reads back.
		File xml = new File(Files.createTempDirectory("msg").toFile(), name);
		FileUtils.writeStringToFile(xml, "<message xmlns='http://www.example.ch/xmlns/sample-1001-000101/2'><header><senderId>T1-000002-1</senderId>"
				+ "<recipientId>" + SEDEX_ID + "</recipientId><messageId>" + id + "</messageId><messageType>1001</messageType>"
				+ "<subMessageType>000101</subMessageType><subject>Subject " + id + "</subject><messageDate>2024-05-01T10:00:00</messageDate>"
				+ "</header><content/></message>", UTF_8);
		ZipTool.createZipFile(zip, List.of(xml), xml.getParent());
	}

	/**
	 * Checks up to 300 times with 50 ms sleeps, about 15 seconds, then asserts once more so a
	 * timeout fails the test.
	 */
	static void await(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
			Thread.sleep(50);
		}
		assertTrue(condition.getAsBoolean());
	}

	/** One request with the messages checked; returns the faces messages' texts. */
	static List<String> request(List<Message> checked, Consumer<InboxToolbarBean> view) {
		// Ids go in as strings; an empty list sends an empty array.
		ServletLifecycle.beginRequest(session, Map.of("msgCheckBox", checked.stream().map(m -> m.getId().toString()).toArray(String[]::new)));
		try {
			view.accept((InboxToolbarBean) Component.getInstance("inboxToolbarBean"));
			// Collected before the finally block ends the request, while the request's messages
			// still exist.
			return FacesMessages.instance().getCurrentMessages().stream().map(FacesMessage::getSummary).collect(Collectors.toList());
		} finally {
			ServletLifecycle.endRequest();
		}
	}

	static List<Message> inbox() {
		// Only received messages, ordered by messageId so a comes before b; rows made by deleted()
		// set no received date and are left out.
		return persistence().transaction(em -> em.createQuery("select m from Message m where m.received is not null order by m.messageId", Message.class).getResultList());
	}

	/** A message deleted days ago, with an audit and a zip. */
	static Message deleted(String subject, int daysAgo) throws IOException {
		Message message = new Message();
		message.setMessageId(subject);
		message.setSubject(subject);
		message.setMandant(mandant);
		message.setFolder(DELETED);
		// An empty zip is touched in the message directory so the message has a file the purge can
		// remove.
		message.setMessageLocation(new File(DIRS.getMessageDir(SEDEX_ID), subject + ".zip"));
		// Last change lies daysAgo days before now, the date the purge test sets on either side of
		// the keep period.
		message.setLastChange(DateUtils.addDays(new Date(), -daysAgo));
		FileUtils.touch(message.getMessageLocation());
		return persistence().transaction(em -> {
			em.persist(message);
			em.persist(new Audit(message, 200, new Date(), null, null));
			return message;
		});
	}

	static int count(MailboxFolder folder) {
		// A one-element array lets the lambda hand the count out of the request.
		int[] count = { 0 };
		request(List.of(), t -> count[0] = t.getNumberOfMessages(folder));
		return count[0];
	}

	@Test
	void scheduledCheckImportsTwoZipsAndMovesTheBrokenOneToTheFailedFolder() {
		for (Message m : inbox()) {
			// Each imported row carries the zip's header values, the schema namespace as version,
			// state 100, and a location in the message directory.
			assertEquals(List.of("1001", "000101", "T1-000002-1", "http://www.example.ch/xmlns/sample-1001-000101/2", 100, DIRS.getMessageDir(SEDEX_ID)),
					List.of(m.getMessageType(), m.getSubMessageType(), m.getSenderId(), m.getVersion(), m.getCurrentState(), m.getMessageLocation().getParentFile()));
			assertTrue(m.getMessageLocation().isFile() && m.getMessageDate() != null);
		}
		assertEquals("broken.zip", MAILBOX.getFileMessageList(FAILED_TO_RECEIVE, SEDEX_ID).get(0).getName());
		// One message counted in the failed folder and nothing left in the inbox directory.
		assertEquals(List.of(1, 0), List.of(count(FAILED_TO_RECEIVE), DIRS.getSmclientInbox(SEDEX_ID, null).list().length));
	}

	@Test
	void toolbarDeletesAndRestoresTheCheckedMessages() {
		// Counted first, since other tests may already have put messages in the deleted folder.
		int deleted = count(DELETED);
		request(inbox(), t -> assertEquals(2, t.deleteSelectedMessages()));
		assertEquals(List.of(0, deleted + 2), List.of(count(INBOX), count(DELETED)));
		request(inbox(), t -> assertEquals(2, t.restoreSelectedMessages()));
		// After the restore, a's state is 201.
		assertEquals(List.of(2, deleted, 201), List.of(count(INBOX), count(DELETED), inbox().get(0).getCurrentState()));
		assertEquals(6L, persistence().transaction(em -> em.createQuery("select count(a) from Audit a where a.message.received is not null").getSingleResult()));
	}

	@Test
	void toolbarPrintsExportsAndCsvExportsOrReportsAMissingZip() throws Exception {
		// Print, export and CSV export in one request leave no faces message.
		assertEquals(List.of(), request(inbox(), t -> {
			t.printSelectedMessages();
			t.exportSelectedMessages();
			t.exportCsvSelectedMessages();
		}));
		File[] printed = printer.listFiles();
		// The first printed file begins with the PostScript marker.
		assertTrue(printed.length == 2 && FileUtils.readFileToString(printed[0], UTF_8).startsWith("%!PS"));
		File export = DIRS.getExportDir(SEDEX_ID);
		assertTrue(new File(export, "a.zip").isFile() && new File(export, "b.zip").isFile());
		// The single CSV file in the export directory: a header line and one line per message,
		// three in all.
		List<String> csv = FileUtils.readLines(FileUtils.listFiles(export, new String[] { "csv" }, false).iterator().next(), UTF_8);
		assertEquals("Message ID,Sender,Message type,Subtype,Subject,Message date,Received", csv.get(0));
		assertTrue(csv.stream().anyMatch(l -> l.startsWith("a,T1-000002-1,1001,000101,Subject a,2024-05-01 10:00:00,")) && csv.size() == 3);

		// Its zip is removed right after creation, so print reports it twice and export once in
		// the same request.
		Message lost = deleted("Lost", 0);
		FileUtils.forceDelete(lost.getMessageLocation());
		assertEquals(List.of("The message \"Lost\" could not be printed.", "1 messages were selected to print, but 0 were printed.",
				"A selected message is in use and cannot be read."), request(List.of(lost), t -> {
					t.printSelectedMessages();
					t.exportSelectedMessages();
				}));
	}

	@Test
	void toolbarMarksTheCheckedMessagesUnread() {
		// Both are marked read through the service first, so the test does not rest on the read
		// state left by the others; then only a is unchecked as unread.
		assertEquals(2, MAILBOX.markRead(inbox(), true));
		request(inbox().subList(0, 1), InboxToolbarBean::markUnreadSelectedMessages);
		assertEquals(List.of(false, true), inbox().stream().map(Message::isRead).collect(Collectors.toList()));
	}

	@Test
	void purgeRemovesDeletedMessagesOlderThanKeepDeletedTimeDays() throws Exception {
		// Last changed 6 and 4 days ago, on either side of the 5-day keep period set below.
		Message old = deleted("old", 6);
		Message young = deleted("young", 4);
		persistence().transaction(em -> em.merge(new Property(mandant, DBProperties.KEEP_DELETED.getValue(), "5")));
		((DeletedMessageCheck) Component.getInstance("deletedMessageCheck")).checkDeleted(SEDEX_ID, new Date(), 0);
		// Polled, not checked once, since the removal is awaited after checkDeleted returns.
		await(() -> !old.getMessageLocation().exists());
		// Looking up both ids returns only young's row.
		assertEquals(List.of(young.getId()), MAILBOX.getMessageById(List.of(old.getId(), young.getId())).stream().map(Message::getId).collect(Collectors.toList()));
		assertTrue(young.getMessageLocation().exists());
	}
}
