/*
 * Drives answer, forward, resend and specialist feedback through AnswerBean and ComposeBean on
 * four messages imported from inbox zips. start rewrites the message list so the notice type gets
 * a notice as its answer, and persists an active mandant for SEDEX_ID. It then drops four zips
 * into the mandant's inbox, begins the application with a startup wait of zero and waits until at
 * least four messages are stored. Each test gets a new session and request with the shared user.
 * sent takes the single zip from a domain's outbox, checks its entries, loads it through the
 * catalog and deletes it.
 */
package ch.admin.smclient.webbeans.mailbox;

import static ch.admin.smclient.TestHome.SEDEX_ID;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.admin.smclient.TestHome;
import ch.admin.smclient.model.Domain;
import ch.admin.smclient.model.Mandant;
import ch.admin.smclient.model.Message;
import ch.admin.smclient.model.User;
import ch.admin.smclient.process.util.ContextInitializationHelper;
import ch.admin.smclient.schema.ObjectFactory;
import ch.admin.smclient.service.DirectoryRepository;
import ch.admin.smclient.service.FileRepository;
import ch.admin.smclient.service.MandantService;
import ch.admin.smclient.service.postfach.MailboxFolder;
import ch.admin.smclient.util.ServicesUtil;
import ch.admin.smclient.util.ZipTool;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.beanutils.PropertyUtils;
import org.apache.commons.io.FileUtils;
import org.jboss.seam.Component;
import org.jboss.seam.contexts.Contexts;
import org.jboss.seam.contexts.ServletLifecycle;
import org.jboss.seam.faces.FacesMessages;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Answer, forward, resend and specialist feedback of imported messages, as the views call them. */
class AnswerTest {

	static final ContextInitializationHelper CIH = ServicesUtil.getComponent(ContextInitializationHelper.class);
	static final DirectoryRepository DIRS = ServicesUtil.getComponent(DirectoryRepository.class);
	static final FileRepository FILES = ServicesUtil.getComponent(FileRepository.class);
	/**
	 * Content of a 1001 000101 request. The forward test blanks its reference and then sets
	 * "AB-1234" again.
	 */
	static final String REQUEST = "<m:reference>AB-1234</m:reference><m:description>d</m:description><m:category>request</m:category>"
			+ "<m:quantity>2</m:quantity><m:dueDate>2030-01-31</m:dueDate>";
	/**
	 * Shared by all tests. Its mandant is the one persisted in start.
	 */
	static User user = new User();
	AnswerBean answerBean;

	@BeforeAll
	static void start() throws Exception {
		File list = new File(TestHome.create(), SEDEX_ID + "/config/message-list.xml");
		// in this test's copy the notice, which has a custom view, is answered by a notice
		FileUtils.writeStringToFile(list, FileUtils.readFileToString(list, UTF_8).replace("current=\"true\"/>", "current=\"true\"/><answer type=\"1002\" subtype=\"000101\"/>"), UTF_8);
		// Zero wait, set before beginApplication. The await below then waits for the import.
		System.setProperty("ch.admin.smclient.startupWaitMillis", "0");
		user.setMandant(new Mandant());
		user.getMandant().setSedexId(SEDEX_ID);
		user.getMandant().setActive(true);
		ServicesUtil.getComponent(MandantService.class).persist(user.getMandant());
		// a and b are version-2 requests, c is a 000102 decision with no answer, and d is a 1002
		// notice.
		zip("a", "1001-000101/2", "Re - Hello", REQUEST);
		zip("b", "1001-000101/2", "Resend me", REQUEST);
		zip("c", "1001-000102/1", "No answer", "<m:decision>accepted</m:decision>");
		zip("d", "1002-000101/1", "Hello", "<m:note>n</m:note>");
		ServletLifecycle.beginApplication();
		// Blocks until the import has stored at least four messages, so the tests can look them up
		// by ID.
		InboxTest.await(() -> CIH.transaction(em -> em.createQuery("select m from Message m").getResultList().size()) >= 4);
	}

	/** An inbox zip with the message, an attachment and an error report. */
	static void zip(String id, String type, String subject, String content) throws Exception {
		File dir = Files.createTempDirectory("msg").toFile();
		// type has the form "1001-000101/2". Characters 0 to 4 give the message type "1001",
		// characters 5 to 11 give the subtype "000101", and the whole string ends the namespace.
		FileUtils.writeStringToFile(new File(dir, "message.xml"), "<m:message xmlns:m='http://www.example.ch/xmlns/sample-" + type + "' xmlns='http://www.example.ch/xmlns/sample-common/1'>"
				+ "<m:header><senderId>T1-000002-1</senderId><recipientId>" + SEDEX_ID + "</recipientId><messageId>" + id + "</messageId><messageType>"
				+ type.substring(0, 4) + "</messageType><subMessageType>" + type.substring(5, 11) + "</subMessageType><subject>" + subject + "</subject><messageDate>"
				+ "2024-05-01T10:00:00</messageDate><sendingApplication><manufacturer>M</manufacturer><product>P</product><productVersion>1</productVersion>"
				+ "</sendingApplication></m:header><m:content>" + content + "</m:content></m:message>", UTF_8);
		FileUtils.writeStringToFile(new File(dir, "attachments/doc.txt"), "text", UTF_8);
		FileUtils.writeStringToFile(new File(dir, "error.xml"), "<error/>", UTF_8);
		// Entry names are relative to dir: message.xml, attachments/doc.txt and error.xml.
		ZipTool.createZipFile(new File(DIRS.getSmclientInbox(SEDEX_ID, null), id + ".zip"), new ArrayList<File>(FileUtils.listFiles(dir, null, true)), dir.getPath());
	}

	@AfterAll
	static void stop() {
		ServletLifecycle.endApplication();
	}

	@BeforeEach
	void request() {
		ServletLifecycle.beginRequest(ServletLifecycle.beginSession(), Map.of());
		Contexts.getSessionContext().set("user", user);
		// The component is looked up under the name "anwserBean".
		answerBean = (AnswerBean) Component.getInstance("anwserBean");
	}

	@AfterEach
	void endRequest() {
		ServletLifecycle.endRequest();
	}

	static Message message(String id) {
		// getSingleResult requires exactly one stored message with this ID.
		return CIH.transaction(em -> em.createQuery("select m from Message m where m.messageId = :id", Message.class).setParameter("id", id).getSingleResult());
	}

	static Object messageObject() {
		return Contexts.getConversationContext().get("messageObject");
	}

	static ComposeBean compose() {
		return (ComposeBean) Component.getInstance("composeBean");
	}

	/** Takes the one zip out of the domain's outbox: checks its entries, gives its message object. */
	static Object sent(String domain, String schema, String... entries) throws Exception {
		File[] zips = DIRS.getSmclientOutbox(SEDEX_ID, new Domain(domain)).listFiles();
		// Exactly one zip is expected. The delete at the end leaves the outbox ready for the next
		// test's check.
		assertEquals(1, zips.length);
		try (ZipFile zip = new ZipFile(zips[0])) {
			// The entry names are sorted before the comparison, so callers must pass entries in
			// sorted order.
			assertEquals(List.of(entries), zip.stream().map(ZipEntry::getName).sorted().collect(Collectors.toList()));
		}
		// Loads the zip against the given schema, resolving imports through the mandant's catalog.
		Object sent = ((ObjectFactory) Component.getInstance("objectFactory")).loadObject(schema, zips[0], FILES.getCatalogWithPublicReferences(SEDEX_ID));
		FileUtils.forceDelete(zips[0]);
		return sent;
	}

	static List<Object> values(Object sent, String... names) throws Exception {
		List<Object> values = new ArrayList<Object>();
		for (String name : names) {
			// Names are nested bean paths such as header.subject. A list-valued property comes
			// back as a list.
			values.add(PropertyUtils.getProperty(sent, name));
		}
		return values;
	}

	@Test
	void anImportedMessageIsAnsweredAndItsAnswerZipLandsInTheOutbox() throws Exception {
		assertEquals("answer", answerBean.generateAnswer(AnswerType.ANSWER, message("a")));
		Message a = message("a");
		// Answering moves a to the DELETED folder with state 202.
		assertEquals(List.of(MailboxFolder.DELETED, 202), List.of(a.getFolder(), a.getCurrentState()));
		Object answer = messageObject();
		// The answer's decision is set to the first constant of its enum type.
		PropertyUtils.setProperty(answer, "content.decision", PropertyUtils.getPropertyType(answer, "content.decision").getEnumConstants()[0]);
		assertEquals("thanks", compose().saveAnswer(answer));
		// The answer is subtype 000102 and goes to the eCH-0058v4 outbox as message_000001.xml
		// with no attachments. It references a, is addressed to a's sender, and its subject "Re -
		// Hello" becomes "Response - Hello".
		assertEquals(List.of("a", List.of("T1-000002-1"), "Response - Hello", "000102"), values(sent("eCH-0058v4", FILES.getSchemaFile(SEDEX_ID, "1001", "000102"),
				"message_000001.xml"), "header.referenceMessageId", "header.recipientId", "header.subject", "header.subMessageType"));
	}

	@Test
	void theSameMessageIsForwardedToANewRecipientWithItsAttachments() throws Exception {
		assertEquals("forward", answerBean.generateAnswer(AnswerType.FORWARD, message("a")));
		// The forward starts with no content on the message object.
		assertNull(PropertyUtils.getProperty(messageObject(), "content"));
		((AddressBookBean) Component.getInstance("addressBookBean")).setRecipients(List.of("T3-000003-1"));
		PropertyUtils.setProperty(compose().getContentObject(), "reference", null);
		// A blank reference returns no outcome, only the form again. The retry with the reference
		// restored sends the zip, which still contains the attachment.
		assertNull(compose().saveAnswer(messageObject()), "a form to correct, whose retry keeps the attachments");
		PropertyUtils.setProperty(compose().getContentObject(), "reference", "AB-1234");
		assertEquals("thanks", compose().saveAnswer(messageObject()));
		assertEquals(List.of("a", List.of("T3-000003-1"), "AB-1234"), values(sent("standard", FILES.getSchemaFile(SEDEX_ID, "1001", "000101"),
				"attachments/doc.txt", "message.xml"), "header.referenceMessageId", "header.recipientId", "content.reference"));
	}

	@Test
	void anotherIsResentWithANewIdAndStaysInTheInbox() throws Exception {
		// Resend returns no outcome, only a faces message. The sent copy gets a new ID starting
		// with SEDEX_ID and a dash.
		assertNull(answerBean.generateAnswer(AnswerType.RESEND, message("b")));
		assertEquals("The message has been sent.", FacesMessages.instance().getCurrentMessages().get(0).getSummary());
		Object sent = sent("standard", FILES.getSchemaFile(SEDEX_ID, "1001", "000101"), "attachments/doc.txt", "message.xml");
		assertTrue(((String) PropertyUtils.getProperty(sent, "header.messageId")).startsWith(SEDEX_ID + "-"));
		// RESEND is audited (the state) and the original stays
		Message b = message("b");
		// b stays in the inbox with state 300.
		assertEquals(List.of(MailboxFolder.INBOX, 300), List.of(b.getFolder(), b.getCurrentState()));
	}

	@Test
	void specialistFeedbackUsesTheCommonSchemaOfTheVersionOrItsFallback() throws Exception {
		// Feedback on c is built from sample-common/1 as a Feedback object, keeping c's subject
		// and sender.
		assertEquals("answer", answerBean.generateAnswer(AnswerType.SPECIALIST_FEEDBACK, message("c")));
		PropertyUtils.setProperty(messageObject(), "content.text", "Checked");
		assertEquals("thanks", compose().saveAnswer(messageObject()));
		String common = FILES.getSchemaLocation(SEDEX_ID, "http://www.example.ch/xmlns/sample-common/1");
		Object sent = sent("standard", common, "message.xml");
		assertEquals(List.of("c", List.of("T1-000002-1"), "No answer"), values(sent, "header.referenceMessageId", "header.recipientId", "header.subject"));
		assertEquals("Feedback", sent.getClass().getSimpleName());
		// sample-1001-000101/2 gives sample-common/2, which the catalog lacks, so sample-common serves
		assertEquals("answer", answerBean.generateAnswer(AnswerType.SPECIALIST_FEEDBACK, message("a")));
		assertEquals(common, Contexts.getSessionContext().get("schemaFileName"));
	}

	@Test
	void aMessageTypeWithoutAnswerCannotBeAnswered() throws Exception {
		// c has no answer type and cannot be answered, while a can.
		assertEquals(List.of(false, true), List.of(answerBean.canAnswer(message("c")), answerBean.canAnswer(message("a"))));
		assertNull(answerBean.generateAnswer(AnswerType.ANSWER, message("c")));
		assertEquals("The message could not be answered.", FacesMessages.instance().getCurrentMessages().get(0).getSummary());
		Message elm = new Message();
		elm.setMessageType("elm");
		// c can be forwarded. A message of type elm and a null message cannot.
		assertEquals(List.of(true, false, false), List.of(answerBean.canForward(message("c")), answerBean.canForward(elm), answerBean.canForward(null)));
	}

	@Test
	void aSubjectWithoutSeparatorIsKeptWholeAndACustomViewIsNamed() throws Exception {
		// d has a custom view and gets the answer added in start. Its subject "Hello" has no
		// separator, so it is kept whole after "Notice - ", and the view name is stored under
		// "answer_custom" in the conversation.
		assertEquals("answer_custom", answerBean.generateAnswer(AnswerType.ANSWER, message("d")));
		assertEquals(List.of("Notice - Hello", "notice.xhtml"), List.of(compose().getSubject(), Contexts.getConversationContext().get("answer_custom")));
	}
}
