/*
 * Checks the repository's lookups against the home directory that TestHome builds. It covers
 * message definitions by sedex ID, type and subtype, the answer to a definition, schema locations
 * resolved through the catalog, and the database seeded at first start. Every test reads the same
 * home, which is created once before any test runs. The repository is fetched from ServicesUtil
 * for each test instance.
 */
package ch.admin.smclient.service;

import static ch.admin.smclient.TestHome.SEDEX_ID;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.admin.smclient.TestHome;
import ch.admin.smclient.model.Mandant;
import ch.admin.smclient.model.validate.message.MessageDefinition;
import ch.admin.smclient.schema.SchemaParser;
import ch.admin.smclient.util.ServicesUtil;
import ch.admin.smclient.webbeans.mailbox.MessageType;

import com.sun.xml.xsom.XSSchemaSet;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class FileRepositoryTest {

	/**
	 * Namespace prefix. The tests append a name and version, as in sample-1001-000101/2, to form
	 * the namespaces they look up in the catalog.
	 */
	private static final String NS = "http://www.example.ch/xmlns/";

	private final FileRepository files = ServicesUtil.getComponent(FileRepository.class);

	@BeforeAll
	static void home() throws Exception {
		TestHome.create();
	}

	@Test
	void firstStartSeedsTheDatabase() {
		// The super-user pseudo mandant exists but is inactive, and findAll still returns an empty
		// list. So this mandant is not among the ones findAll lists.
		Mandant superUserMandant = ServicesUtil.getComponent(MandantRepository.class).findById("smClient-su");
		assertFalse(superUserMandant.isActive());
		assertTrue(ServicesUtil.getComponent(MandantRepository.class).findAll().isEmpty());
		// Every DomainParameters constant must have a matching domain row after seeding.
		for (DomainParameters domain : DomainParameters.values()) {
			assertNotNull(ServicesUtil.getComponent(DomainRepository.class).findByName(domain.getName()));
		}
	}

	@Test
	void currentVersionAndDomainOfADefinition() {
		// Subtype 000102 carries its domain on its version and resolves to the eCH-0058 v4 domain.
		// Subtype 000101 of the same type has no such domain and gets the standard one.
		MessageDefinition response = files.getMessageDefinition(SEDEX_ID, "1001", "000102");
		assertTrue(response.hasDomainOnVersion());
		assertEquals(DomainParameters.ECH0058V4.getName(), new MessageType(response).getDomain());
		MessageType request = new MessageType(files.getMessageDefinition(SEDEX_ID, "1001", "000101"));
		assertEquals(DomainParameters.STANDARD.getName(), request.getDomain());
		assertEquals("notice.xhtml", new MessageType(files.getMessageDefinition(SEDEX_ID, "1002", "000101")).getViewName());
		// An unknown type gives null rather than an exception.
		assertNull(files.getMessageDefinition(SEDEX_ID, "9999", "000101"));
		// The count of three is tied to the form-service entries of the sample mandant's message
		// list.
		assertEquals(3, files.getFormServiceMessageDefinitions(SEDEX_ID).size());
	}

	@Test
	void answerPresentOrAbsent() {
		// The answer to 000101 is 000102, and 000102 itself has no answer, so getAnswer gives an
		// empty Optional.
		assertEquals("000102", files.getAnswer(SEDEX_ID, "1001", "000101").get().getSubtype());
		assertFalse(files.getAnswer(SEDEX_ID, "1001", "000102").isPresent());
	}

	@Test
	void namespacesResolveThroughTheCatalog() throws Exception {
		// A namespace that the catalog does not list gives null.
		assertNull(files.getSchemaLocation(SEDEX_ID, NS + "unknown/1"));
		String schema = files.getSchemaLocation(SEDEX_ID, NS + "sample-1001-000101/2");
		assertEquals(files.getSchemaFile(SEDEX_ID, "1001", "000101"), schema);
		// the import of the common schema resolves through the catalog, not the network
		XSSchemaSet set = new SchemaParser().parseSchema(schema, files.getCatalogWithPublicReferences(SEDEX_ID));
		// Finding headerType of sample-common/1 in the parsed set proves that the imported common
		// schema was loaded.
		assertNotNull(set.getComplexType(NS + "sample-common/1", "headerType"));
	}

	@Test
	void unknownDomainNameIsRefused() {
		// valueOfName matches the lowercase name "elm" to ELM and throws IllegalArgumentException
		// for any name it does not know.
		assertEquals(DomainParameters.ELM, DomainParameters.valueOfName("elm"));
		assertThrows(IllegalArgumentException.class, () -> DomainParameters.valueOfName("unknown"));
	}
}
