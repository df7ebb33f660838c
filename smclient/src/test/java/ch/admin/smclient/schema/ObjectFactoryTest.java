/*
 * Starts the application with one request and session whose user belongs to the test mandant, and
 * sets the compose bean to the sample message type 1001/000101. The first test fills a message as
 * the form would, runs ComposeBean.processFields, zips it through MessageFileProducer into the
 * outbox and loads it back. The other tests check that an unfilled object fails to marshal, what
 * the schema inspector reports for form fields, and how JsfUtil adds list and single values.
 */
package ch.admin.smclient.schema;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.admin.smclient.TestHome;
import ch.admin.smclient.metawidget.FieldPropertyStyle;
import ch.admin.smclient.metawidget.inspectors.SchemaInspector;
import ch.admin.smclient.model.Mandant;
import ch.admin.smclient.model.User;
import ch.admin.smclient.service.DirectoryRepository;
import ch.admin.smclient.service.FileRepository;
import ch.admin.smclient.util.ServicesUtil;
import ch.admin.smclient.web.util.JsfUtil;
import ch.admin.smclient.webbeans.mailbox.AddressBookBean;
import ch.admin.smclient.webbeans.mailbox.ComposeBean;
import ch.admin.smclient.webbeans.mailbox.MessageFileProducer;
import ch.admin.smclient.webbeans.mailbox.MessageType;
import ch.admin.smclient.webbeans.mailbox.ZipMessageInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.xml.bind.MarshalException;
import javax.xml.datatype.DatatypeFactory;

import org.apache.commons.beanutils.PropertyUtils;
import org.jboss.seam.Component;
import org.jboss.seam.contexts.Contexts;
import org.jboss.seam.contexts.ServletLifecycle;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.metawidget.inspector.impl.BaseObjectInspectorConfig;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The sample request (1001/000101, current version) as the compose form makes it.
 */
class ObjectFactoryTest {

	/**
	 * Resolved when the class loads, which is before start() begins the application.
	 */
	private static final FileRepository FILES = ServicesUtil.getComponent(FileRepository.class);
	private static ComposeBean composeBean;
	private static ObjectFactory objectFactory;

	@BeforeAll
	static void start() throws Exception {
		TestHome.create();
		System.setProperty("ch.admin.smclient.startupWaitMillis", "3600000");
		ServletLifecycle.beginApplication();
		// The request with a new session provides the session context that holds the user set
		// below and the schema name read by schema().
		ServletLifecycle.beginRequest(ServletLifecycle.beginSession(), Collections.emptyMap());
		User user = new User();
		user.setMandant(new Mandant());
		user.getMandant().setSedexId(TestHome.SEDEX_ID);
		// The user carries only a mandant with the test sedex id, and the header checks below
		// expect that id as the sender.
		Contexts.getSessionContext().set("user", user);
		composeBean = (ComposeBean) Component.getInstance("composeBean");
		composeBean.setMessageType(new MessageType(FILES.getMessageDefinition(TestHome.SEDEX_ID, "1001", "000101")));
		objectFactory = (ObjectFactory) Component.getInstance("objectFactory");
	}

	@AfterAll
	static void stop() {
		ServletLifecycle.endRequest();
		ServletLifecycle.endApplication();
	}

	@Test
	void theSampleRequestIsCreatedFilledSavedAndLoadedBack() throws Exception {
		Object message = Component.getInstance("messageObject");
		assertNotNull(PropertyUtils.getProperty(message, "header.sendingApplication"));
		Object content = PropertyUtils.getProperty(message, "content");
		assertNull(PropertyUtils.getProperty(content, "contactPerson"));

		PropertyUtils.setProperty(content, "reference", "AB-1234");
		PropertyUtils.setProperty(content, "description", "A request");
		Class<?> category = PropertyUtils.getPropertyType(content, "category");
		// The second enum constant; it is checked again after the round trip below.
		PropertyUtils.setProperty(content, "category", category.getEnumConstants()[1]);
		PropertyUtils.setProperty(content, "quantity", 2);
		PropertyUtils.setProperty(content, "dueDate", DatatypeFactory.newInstance().newXMLGregorianCalendar("2030-01-31"));
		((JsfUtil) Component.getInstance("util")).add(content, "contactPerson");
		composeBean.setSubject("Hello");
		((AddressBookBean) Component.getInstance("addressBookBean")).setRecipients(new ArrayList<String>(Arrays.asList("T2-000002-1")));
		// Besides pruning, this call fills header values: the sender id, a message id beginning
		// with the sedex id and a hyphen, the application product and the sub message type.
		ComposeBean.processFields(message, SchemaParser.instance().parseCurrentSchema(), composeBean.getMessageType());
		assertNull(PropertyUtils.getProperty(content, "contactPerson"), "the empty optional part is cleared");
		assertEquals(TestHome.SEDEX_ID, PropertyUtils.getProperty(message, "header.senderId"));
		assertTrue(((String) PropertyUtils.getProperty(message, "header.messageId")).startsWith(TestHome.SEDEX_ID + "-"));
		assertEquals("smclient", PropertyUtils.getProperty(message, "header.sendingApplication.product"));
		assertEquals("000101", PropertyUtils.getProperty(message, "header.subMessageType"));

		((MessageFileProducer) Component.getInstance("messageFileProducer")).createZipMessage(TestHome.SEDEX_ID, new ZipMessageInfo(message, schema()));
		// Taking the first entry assumes the outbox holds only the zip that this test wrote.
		File zip = ServicesUtil.getComponent(DirectoryRepository.class).getSmclientOutbox(TestHome.SEDEX_ID, null).listFiles()[0];
		Object loaded = objectFactory.loadObject(schema(), zip, FILES.getCatalogWithPublicReferences(TestHome.SEDEX_ID));
		// The subject, recipient and category read back show that the form values survived saving
		// and zipping.
		assertEquals("Hello", PropertyUtils.getProperty(loaded, "header.subject"));
		assertEquals(Arrays.asList("T2-000002-1"), PropertyUtils.getProperty(loaded, "header.recipientId"));
		assertEquals(category.getEnumConstants()[1], PropertyUtils.getProperty(loaded, "content.category"));
	}

	@Test
	void anObjectMissingRequiredFieldsIsNotSaved() throws Exception {
		// A fresh object from createXsdObject has not been filled, so its required fields are
		// missing and saving must fail with MarshalException.
		Object message = composeBean.createXsdObject();
		assertThrows(MarshalException.class, () -> objectFactory.saveObject(schema(), message, FILES.getCatalogXml(TestHome.SEDEX_ID),
				FILES.getCatalogWithPublicReferences(TestHome.SEDEX_ID)));
	}

	@Test
	void schemaInspectorDescribesTheFormFields() throws Exception {
		Object message = composeBean.createXsdObject();
		SchemaInspector inspector = new SchemaInspector(new BaseObjectInspectorConfig().setPropertyStyle(new FieldPropertyStyle()));
		Object content = PropertyUtils.getProperty(message, "content");
		Element fields = inspector.inspectAsDom(content, content.getClass().getName());
		assertEquals("[A-Z]{2}-[0-9]{4}", attribute(fields, "reference", "pattern"));
		assertEquals("Reference", attribute(fields, "reference", "label"));
		assertEquals("true", attribute(fields, "reference", "required"));
		assertEquals("200", attribute(fields, "description", "maximum-length"));
		// The category lookup lists a blank entry before the three values, and lookup-labels gives
		// the labels in the same order.
		assertEquals(" ,request,complaint,information", attribute(fields, "category", "lookup"));
		assertEquals(" ,Request,Complaint,Information", attribute(fields, "category", "lookup-labels"));
		assertEquals("dd.MM.yyyy", attribute(fields, "dueDate", "datetime-pattern"));
		// The inspection also reports a contactPersonAddButton entry whose propertyName points at
		// the optional contactPerson field.
		assertEquals("contactPerson", attribute(fields, "contactPersonAddButton", "propertyName"));

		Object header = PropertyUtils.getProperty(message, "header");
		Element headerFields = inspector.inspectAsDom(header, header.getClass().getName());
		assertEquals("subject", attribute(headerFields, "subject", "label"));
	}

	@Test
	void jsfUtilAddsAListItemAndASingleValue() throws Exception {
		Object message = composeBean.createXsdObject();
		JsfUtil util = (JsfUtil) Component.getInstance("util");
		Object header = PropertyUtils.getProperty(message, "header");
		// For the list property, add appends one new item, which arrives with its required file
		// list already holding one entry.
		util.add(header, "attachment");
		List<?> attachments = (List<?>) PropertyUtils.getProperty(header, "attachment");
		assertEquals(1, attachments.size());
		assertEquals(1, ((List<?>) PropertyUtils.getProperty(attachments.get(0), "file")).size(), "with its required file");
		// The new item must be an instance of the class that toClassName gives for that namespace
		// and type name.
		assertTrue(JsfUtil.instanceOf(attachments.get(0), objectFactory.toClassName("http://www.example.ch/xmlns/sample-common/1", "attachmentType")));

		Object content = PropertyUtils.getProperty(message, "content");
		util.add(content, "contactPerson");
		Object person = PropertyUtils.getProperty(content, "contactPerson");
		// A second add on the single-valued property keeps the existing object rather than
		// replacing it.
		util.add(content, "contactPerson");
		assertSame(person, PropertyUtils.getProperty(content, "contactPerson"));
		// Its class must be the one the factory gives for tns:contactPersonType in the current
		// schema.
		assertSame(person.getClass(), objectFactory.getClass(schema(), "tns:contactPersonType"));
	}

	private static String schema() {
		return (String) Contexts.getSessionContext().get(SchemaParser.SCHEMA_FILENAME_KEY);
	}

	private static String attribute(Element inspection, String name, String attribute) {
		// Walks the children of the first child of the inspection's root, one element per
		// property, and returns the requested attribute of the property whose name matches.
		for (Node node = inspection.getFirstChild().getFirstChild(); node != null; node = node.getNextSibling()) {
			if (name.equals(((Element) node).getAttribute("name"))) {
				return ((Element) node).getAttribute(attribute);
			}
		}
		// Reached when no property matches; getAttribute also returns an empty string for an
		// absent attribute, so the two cases look the same.
		return "";
	}
}
