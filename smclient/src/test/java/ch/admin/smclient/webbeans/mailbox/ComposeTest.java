/*
 * Drives the compose and attachment pages through Seam's servlet lifecycle without a browser. One
 * application runs for the whole class, and each test gets a fresh session and request, with
 * nextRequest standing in for a second page submit on the same session. composeRequest fills the
 * first message type's form by property name. The beans save it, and load parses the written
 * outbox zip back with the object factory so the tests can assert on its header and content. Every
 * test starts from an emptied outbox, so the first listed file is the one message that test wrote.
 */
package ch.admin.smclient.webbeans.mailbox;

import static ch.admin.smclient.TestHome.SEDEX_ID;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.admin.smclient.TestHome;
import ch.admin.smclient.model.Mandant;
import ch.admin.smclient.model.User;
import ch.admin.smclient.schema.ObjectFactory;
import ch.admin.smclient.service.DirectoryRepository;
import ch.admin.smclient.util.ServicesUtil;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.zip.ZipFile;

import javax.faces.application.FacesMessage;
import javax.faces.model.SelectItem;
import javax.servlet.http.HttpSession;
import javax.xml.datatype.DatatypeFactory;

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
import org.richfaces.event.UploadEvent;
import org.richfaces.model.UploadItem;

/**
 * Composing as the compose and attachment pages run it, a request each, in one conversation.
 */
class ComposeTest {

	/**
	 * Smallest content the upload checks accept as a PDF; the same name with plain text, as
	 * 'lies.pdf', is refused in the attachment test.
	 */
	private static final String PDF = "%PDF-1.4\n1 0 obj\n<<>>\nendobj\ntrailer\n<<>>\n%%EOF\n";

	/**
	 * Temporary directory given to Seam as the webapp root; the first test creates
	 * compose/notice.xhtml in it to make the notice type appear in the menu.
	 */
	private static File webapp;

	/**
	 * Begun in request() for each test and ended in endRequest(); nextRequest keeps using it, so
	 * state beyond one request carries over.
	 */
	private HttpSession session;

	/**
	 * Outbox of SEDEX_ID, resolved once after startup and emptied before each test.
	 */
	private static File outbox;

	@BeforeAll
	static void start() throws Exception {
		TestHome.create();
		webapp = Files.createTempDirectory("webapp").toFile();
		// Both properties are set before beginApplication so the started components see them; the
		// startup wait is 3600000 ms, one hour.
		System.setProperty("seam.webapp.dir", webapp.getPath());
		System.setProperty("ch.admin.smclient.startupWaitMillis", "3600000");
		ServletLifecycle.beginApplication();
		outbox = ServicesUtil.getComponent(DirectoryRepository.class).getSmclientOutbox(SEDEX_ID, null);
	}

	@AfterAll
	static void stop() {
		ServletLifecycle.endApplication();
	}

	@BeforeEach
	void request() throws Exception {
		// Emptied first so listFiles()[0] and list().length below see only what the current test
		// wrote.
		FileUtils.cleanDirectory(outbox);
		session = ServletLifecycle.beginSession();
		ServletLifecycle.beginRequest(session, Collections.emptyMap());
		User user = new User();
		user.setMandant(new Mandant());
		user.getMandant().setSedexId(SEDEX_ID);
		// The sender of a sent message comes out as this mandant's SEDEX_ID, as the first test
		// asserts on header.senderId.
		Contexts.getSessionContext().set("user", user);
	}

	@AfterEach
	void endRequest() {
		// Ends whichever request is open, possibly one begun by nextRequest, before the session
		// itself is ended.
		ServletLifecycle.endRequest();
		ServletLifecycle.endSession(session);
	}

	/**
	 * State kept beyond the request, such as the form object, survives this; faces messages start
	 * over, so messages() afterwards shows only the new request's messages.
	 */
	private void nextRequest() throws Exception {
		ServletLifecycle.endRequest();
		ServletLifecycle.beginRequest(session, Collections.emptyMap());
	}

	/**
	 * Looked up on each call, so after nextRequest it resolves against the current contexts.
	 */
	private static ComposeBean composeBean() {
		return (ComposeBean) Component.getInstance("composeBean");
	}

	/**
	 * Joins the current request's message summaries with '|', so several messages can be matched
	 * with one regular expression.
	 */
	private static String messages() {
		return FacesMessages.instance().getCurrentMessages().stream().map(FacesMessage::getSummary).collect(Collectors.joining("|"));
	}

	/**
	 * The compose page: the request type chosen, its form filled but for the given field.
	 */
	private static Object composeRequest(String missing) throws Exception {
		List<SelectItem> types = composeBean().getMessageTypes();
		// Index 0 is the request type, the first label in the menu the first test asserts.
		composeBean().setMessageType((MessageType) types.get(0).getValue());
		Object message = Component.getInstance("messageObject");
		// Properties are set by name through bean introspection, so the test needs no compile-time
		// type for the generated content class.
		Object content = PropertyUtils.getProperty(message, "content");
		PropertyUtils.setProperty(content, "reference", "AB-1234");
		PropertyUtils.setProperty(content, "description", "A request");
		// First constant of whatever enum the category property declares.
		PropertyUtils.setProperty(content, "category", PropertyUtils.getPropertyType(content, "category").getEnumConstants()[0]);
		PropertyUtils.setProperty(content, "quantity", 3);
		PropertyUtils.setProperty(content, "dueDate", DatatypeFactory.newInstance().newXMLGregorianCalendar("2030-01-31"));
		// Clears the one named field after all are set: clearing contactPerson still lets the save
		// succeed, while clearing reference makes it fail.
		PropertyUtils.setProperty(content, missing, null);
		composeBean().setSubject("Subject");
		((AddressBookBean) Component.getInstance("addressBookBean")).setRecipients(new ArrayList<String>(Arrays.asList("T2-000002-1", "T3-000003-1")));
		return message;
	}

	/**
	 * The temp file is handed to the attachment as a finished upload under the given name, then
	 * the bean validates it; refused uploads leave a faces message and are not kept in the
	 * attachment's files.
	 */
	private static void upload(Attachment attachment, String name, String content) throws Exception {
		File file = File.createTempFile("upload", ".tmp");
		FileUtils.writeStringToFile(file, content, "UTF-8");
		attachment.uploadFinished(new UploadEvent(Arrays.asList(new UploadItem(name, file))));
		((AttachmentBean) Component.getInstance("attachmentBean")).validateUpload(attachment);
	}

	/**
	 * Uses the schema file name the session holds from composing to parse the zip back into a
	 * message object.
	 */
	private static Object load(File zip) throws Exception {
		return ((ObjectFactory) Component.getInstance("objectFactory")).loadObject((String) Contexts.getSessionContext().get("schemaFileName"),
				zip, null);
	}

	@Test
	void composeWritesTheMessageWithItsHeaderToTheOutbox() throws Exception {
		// Three labels while compose/notice.xhtml does not exist in the webapp directory; creating
		// it makes the next lookup put Notice at index 2.
		List<Object> labels = composeBean().getMessageTypes().stream().map(SelectItem::getLabel).collect(Collectors.toList());
		assertEquals(Arrays.asList("Request", "Response", "Specialist feedback ssk-common"), labels, "no notice: its view is missing");
		FileUtils.touch(new File(webapp, "compose/notice.xhtml"));
		assertEquals("Notice", composeBean().getMessageTypes().get(2).getLabel());

		// A successful save returns the "thanks" outcome and writes one zip to the outbox.
		assertEquals("thanks", composeBean().save(composeRequest("contactPerson")));
		assertEquals("The message has been sent.", messages());
		Object sent = load(outbox.listFiles()[0]);
		assertEquals(SEDEX_ID, PropertyUtils.getProperty(sent, "header.senderId"));
		assertEquals(Arrays.asList("T2-000002-1", "T3-000003-1"), PropertyUtils.getProperty(sent, "header.recipientId"));
		assertEquals("Subject", PropertyUtils.getProperty(sent, "header.subject"));
	}

	@Test
	void anInvalidFieldWritesNothing() throws Exception {
		// A null outcome keeps the page; the faces message names the cleared field and nothing
		// reaches the outbox.
		assertNull(composeBean().save(composeRequest("reference")));
		assertTrue(messages().contains("reference"));
		assertEquals(0, outbox.list().length);
	}

	@Test
	void specialistFeedbackFromTheMenuIsSavedAndTheNextRequestShowsOnlyItsOwnMessage() throws Exception {
		List<SelectItem> types = composeBean().getMessageTypes();
		// Last menu entry, the specialist feedback type.
		composeBean().setMessageType((MessageType) types.get(types.size() - 1).getValue());
		Object feedback = Component.getInstance("messageObject");
		composeBean().setSubject("Feedback");
		((AddressBookBean) Component.getInstance("addressBookBean")).setRecipients(new ArrayList<String>(Arrays.asList("T2-000002-1")));
		// The first save fails on the empty text field, but the form object is kept, so the next
		// request can fill it in and save again.
		assertNull(composeBean().save(feedback));
		assertTrue(messages().contains("text"), messages());
		nextRequest();
		PropertyUtils.setProperty(feedback, "content.text", "Well done");
		assertEquals("thanks", composeBean().save(feedback));
		assertEquals("The message has been sent.", messages());
		Object sent = load(outbox.listFiles()[0]);
		assertEquals("Well done", PropertyUtils.getProperty(sent, "content.text"));
		assertEquals(Arrays.asList("T2-000002-1"), PropertyUtils.getProperty(sent, "header.recipientId"));
	}

	@Test
	void attachmentsAreZippedInTheirOrderAndBadUploadsRefused() throws Exception {
		// toAttachment leads to the attachment page instead of sending the message.
		assertEquals("attachment", composeBean().toAttachment(composeRequest("contactPerson")));
		nextRequest();
		AttachmentBean bean = (AttachmentBean) Component.getInstance("attachmentBean");
		assertNull(bean.save());
		assertEquals("Add at least one file.", messages());
		upload(bean.getAttachments().get(0), "a.pdf", PDF);
		// Adds a second attachment row; uploads to it try wrong content for .pdf, a name already
		// used, a name with a space, and finally a valid b.pdf.
		bean.add();
		Attachment second = bean.getAttachments().get(1);
		upload(second, "lies.pdf", "plain text");
		upload(second, "a.pdf", PDF);
		upload(second, "bad name.pdf", PDF);
		upload(second, "b.pdf", PDF);
		// Of the four uploads to the second row only b.pdf was kept.
		assertEquals(1, second.getFiles().size());
		// The message being built lives in the conversation context; each header attachment gets a
		// document type, and each row a file type, before saving.
		Object message = Contexts.getConversationContext().get("messageTransfer");
		for (Object attachment : (List<?>) PropertyUtils.getProperty(message, "header.attachment")) {
			PropertyUtils.setProperty(attachment, "documentType", "report");
		}
		for (Attachment attachment : bean.getAttachments()) {
			attachment.setFileType("pdf");
		}
		assertEquals("thanks", bean.save());
		// All messages come from one request, in order: the earlier empty save, then the three
		// refused uploads.
		assertTrue(messages().matches("Add at least one file\\.\\|The file type .* lies.pdf\\|A file of this name .* a.pdf\\|.*'bad name.pdf'"),
				messages());

		File zip = outbox.listFiles()[0];
		try (ZipFile entries = new ZipFile(zip)) {
			// Files are stored in the zip under attachments/ by their upload names.
			assertTrue(entries.getEntry("attachments/a.pdf") != null && entries.getEntry("attachments/b.pdf") != null);
		}
		List<?> attachments = (List<?>) PropertyUtils.getProperty(load(zip), "header.attachment");
		// Sort order follows the rows, 1 then 2, and only the first row is the leading document.
		for (int i = 0; i < 2; i++) {
			assertEquals(i + 1, PropertyUtils.getProperty(attachments.get(i), "sortOrder"));
			assertEquals(i == 0, PropertyUtils.getProperty(attachments.get(i), "leadingDocument"));
		}
	}
}
