/*
 * Restores a saved partial message into the compose form identified by the id request parameter.
 * load fetches the stored XML and parses it to find the sedexId's schema and message definition.
 * It runs the definition and version checks, unmarshals the XML into the content object and fills
 * composeBean and addressBookBean. It then checks forbidden and required header fields and
 * completes the object through a PropertyIterator. Every failure goes through handleError, which
 * deletes the partial message and throws. A successful send raises MESSAGE_SAVED, and
 * removePartialMessage then deletes it using the id outjected into the conversation.
 */
package ch.admin.smclient.webbeans.mailbox;

import ch.admin.smclient.model.Message;
import ch.admin.smclient.model.Pair;
import ch.admin.smclient.model.User;
import ch.admin.smclient.model.validate.message.MessageDefinition;
import ch.admin.smclient.schema.ObjectFactory;
import ch.admin.smclient.schema.SchemaParser;
import ch.admin.smclient.schema.reflect.InstantiateNullStrategy;
import ch.admin.smclient.schema.reflect.PropertyIterator;
import ch.admin.smclient.service.FileRepository;
import ch.admin.smclient.service.MessageHandler;
import ch.admin.smclient.service.MessageParser;
import ch.admin.smclient.service.MessageValidator;
import ch.admin.smclient.service.exceptions.SmClientApplicationException;
import ch.admin.smclient.service.partialMessage.PartialMessage;
import ch.admin.smclient.service.partialMessage.PartialMessageService;
import ch.admin.smclient.util.ServicesUtil;

import com.sun.xml.xsom.XSSchemaSet;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.beanutils.PropertyUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;
import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.AutoCreate;
import org.jboss.seam.annotations.End;
import org.jboss.seam.annotations.In;
import org.jboss.seam.annotations.Logger;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Observer;
import org.jboss.seam.annotations.Out;
import org.jboss.seam.annotations.web.RequestParameter;
import org.jboss.seam.contexts.Contexts;
import org.jboss.seam.faces.FacesMessages;
import org.jboss.seam.international.StatusMessage;
import org.jboss.seam.log.Log;

/**
 * This class is responsible for loading a partial message from the database and
 * adding the data to the ComposeBean
 */
@Name("partialMessageLoader")
@AutoCreate
public class PartialMessageLoader {

	@Logger
	private Log log;
	/**
	 * The request parameter is also outjected into the conversation, where removePartialMessage
	 * reads it back.
	 */
	@RequestParameter
	@Out(scope = ScopeType.CONVERSATION, value = PARTIAL_MESSAGE_ID_KEY, required = false)
	protected Integer id;
	@In
	protected PartialMessageService partialMessageService;

	@In
	protected ObjectFactory objectFactory;

	@In
	protected FileRepository fileRepository;

	@In
	protected MessageHandler messageHandler;

	@In(create = true)
	protected FacesMessages facesMessages;

	@In
	protected User user;

	@In
	protected AddressBookBean addressBookBean;

	@In
	@Out(scope = ScopeType.CONVERSATION)
	ComposeBean composeBean;

	/**
	 * Used to turn the stored XML string into a stream for parsing.
	 */
	protected static final String DEFAULT_ENCODING = "UTF-8";

	public static final String PARTIAL_MESSAGE_ID_KEY = "partialMessageId";

	/**
	 * Nested bean property paths read through PropertyUtils; each must be non-blank in a loaded
	 * partial message.
	 */
	String[] requiredFields = { "header.subject", "header.recipientId" };

	/**
	 * Paths that must be blank in a partial message.
	 */
	String[] notAllowedFields = { "header.messageId", "header.senderId", "header.sendingApplication", "header.attachment" };

	/*
	 * Loads partial message, unmarshalls it, puts it in a session variable,
	 * loads the message instance into addressBookBean and to composeBean.
	 */
	public String load() throws SmClientApplicationException {
		PartialMessage message = partialMessageService.getPartialMessage(id);
		if (message == null) {
			// handleError always throws, so the code below only runs with a non-null message.
			handleError("No partial message with id " + id + " available", "compose.partial.error.message.not.available", id);
		}

		String xml = message.getXml();
		String schema = null;
		File catalogXml = null;
		String sedexId = user.getMandantSedexId();
		Message msg = null;
		String version = null;

		try {
			Document document = MessageParser.parseMessage(IOUtils.toInputStream(xml, DEFAULT_ENCODING));

			catalogXml = fileRepository.getCatalogWithPublicReferences(sedexId);
			// The root element's namespace URI serves as the message version and selects the
			// schema.
			version = document.getRootElement().getNamespaceURI();
			schema = fileRepository.getSchemaLocation(sedexId, version);
			msg = parseXML(document);
		} catch (IOException e) {
			// A parse failure is only reported here and loading continues with msg still null.
			log.info("unable to parse message. {0}", e, e.getMessage());
			facesMessages.addFromResourceBundle(StatusMessage.Severity.ERROR, "compose.partial.error.notXMLConform");
		}

		MessageType mt = null;
		MessageDefinition definition = null;
		try {			
			// If parsing failed above, msg is null and this call throws, which routes to
			// handleError.
			definition = fileRepository.getMessageDefinition(sedexId, msg.getMessageType(), msg.getSubMessageType());
		} catch( Exception ex ) {
			this.handleError(ex);
		}
		
		// Every check in this method throws on failure, so the code after it can rely on non-null
		// definition and schema.
		checkValidity(schema, version, definition);
		Object object = null;
		List<String> partialRecipients = Collections.emptyList();
		try {
			object = objectFactory.loadObject(schema, xml, catalogXml);
			composeBean.setContentObject(object);
			composeBean.setPartial(true);
			mt = new MessageType(definition);
			composeBean.setMessageType(mt);
			composeBean.setSubject(ObjectUtils.toString(PropertyUtils.getProperty(object, "header.subject")));
			// The recipients are copied into a new list, so later changes in the address book do
			// not alter the object's list.
			partialRecipients = new ArrayList<String>( (List<String>) PropertyUtils.getProperty(object, "header.recipientId") );
			addressBookBean.setRecipients(partialRecipients);
		} catch (Exception e) {
			handleError(e);
		}
		// Runs after unmarshalling because the field checks read header properties from the loaded
		// object.
		checkValidity(object);
		try {
			object = setRequiredFields(sedexId, schema, catalogXml, object);
		} catch (Exception e) {
			handleError(e);
		}

		putInContext(schema, object, partialRecipients);

		// The default view gives "/compose/compose-form.xhtml".
		return "/compose/" + mt.getViewName();
	}

	private void putInContext(String schema, Object object, List<String> partialRecipients) {
		composeBean.putInContext(schema, object);
		// Stored in the session, so the recipient list outlives this conversation.
		Contexts.getSessionContext().set("partialRecipients", partialRecipients);
	}

	private Object setRequiredFields(String sedexId, String schema, File catalog, Object loadedObject) throws Exception {
		XSSchemaSet schemaSet = SchemaParser.instance().parseSchema(schema, catalog);
		PropertyIterator propertyIterator = new PropertyIterator(schemaSet, new InstantiateNullStrategy());

		// Walks the loaded object in place with an InstantiateNullStrategy, so the same instance
		// is returned.
		propertyIterator.iterate(loadedObject);

		return loadedObject;
	}

	private void checkValidity(Object object) throws SmClientApplicationException {
		// Forbidden fields are checked first; the first failing field throws, so only one error is
		// ever reported.
		checkFields(object, notAllowedFields, true);
		checkFields(object, requiredFields, false);
	}

	private void checkFields(Object bean, String[] fields, boolean shouldBeBlank) throws SmClientApplicationException {
		String value = null;
		for (String fieldName : fields) {
			try {
				Object property = PropertyUtils.getProperty(bean, fieldName);
				// Brackets and braces are stripped so an empty list, printed "[]", counts as
				// blank; e.g. no recipients gives "" and fails the required check.
				value = ObjectUtils.toString(property).trim().replaceAll("[\\[\\]\\(\\)\\{\\}]", "");
			} catch (Exception e) {
				log.debug("error accessing property {0}. Probably not available in the schema {1}", fieldName, bean);
				// A property that cannot be read is skipped, so fields missing from a schema are
				// neither required nor forbidden.
				continue;
			}
			// For forbidden fields a non-blank value fails; for required fields a blank value
			// fails.
			if (StringUtils.isBlank(value) != shouldBeBlank) {
				String msg;
				String bundleKey;
				if (!shouldBeBlank) {
					msg = fieldName + " is required in partial msg";
					bundleKey = "compose.partial.error.field.missing";
				} else {
					msg = fieldName + " is not allowed in partial message";
					bundleKey = "compose.partial.error.field.notAllowed";
				}

				handleError(msg, bundleKey, fieldName);
			}
		}
	}

	private void checkValidity(String schema, String version, MessageDefinition definition) throws SmClientApplicationException {
		// The checks throw in order, so definition is known non-null before definition.getType()
		// below.
		if (definition == null) { /* no definition => namespace not permitted */
			handleError("not allowed to send message of type " + version, "compose.partial.error.not.allowed.to.send",
					user.getMandantSedexId(), version);
		}

		if (StringUtils.isBlank(schema)) {
			String unknownSchemaKey = "compose.partial.error.unknown.schema";
			handleError("unknown schema: " + schema, unknownSchemaKey, schema);
		}

		MessageValidator messageValidator = ServicesUtil.getComponent(MessageValidator.class);
		boolean condition = false;
		try {
			condition = messageValidator.checkIfMessageIsValid(user.getMandantSedexId(), version, definition.getType(),
					definition.getSubtype());
		} catch (Exception e) {
			handleError(e);
		}

		if (!condition) {
			handleError("This version (" + schema + ") of the message can no longer be used "
					+ "according to the message_list or the namespace is not correct", "compose.partial.error.version.not.valid",
					schema);
		}

		if (!definition.isInFormService()) {
			handleError(schema + " not in form service", "compose.partial.error.notInFormService", schema);
		}
	}

	@End
	private void handleError(String message, String bundlekey, Object... params) throws SmClientApplicationException {
		// Any load error deletes the stored partial message before the exception reaches the
		// caller.
		partialMessageService.removePartialMessage(id);
		throw new SmClientApplicationException(message, bundlekey, null, params);
	}

	@End
	private void handleError(Exception e) throws SmClientApplicationException {
		log.debug("unable to load message: {0}", e, e.getMessage());
		partialMessageService.removePartialMessage(id);
		throw new SmClientApplicationException(e.getMessage(), "compose.partial.error", e, e.getMessage());
	}

	protected Message parseXML(Document doc) throws IOException {

		Pair<List<String>, Message> pair = null;
		try {
			pair = messageHandler.createMessageObject(doc);
		} catch (IOException e) {
			log.debug("unable to parse message. cause: {0}", e, e.getMessage());
			throw e;
		}
		// Only the Message half of the pair is used; the list is ignored.
		return pair.getSecond();
	}
	
	@Observer(ComposeBean.MESSAGE_SAVED)
	public void removePartialMessage() {
		
		// Reads the id that the field outjected into the conversation during load; if load never
		// ran there, null is passed to the service.
		Integer id = (Integer) Contexts.getConversationContext().get(PARTIAL_MESSAGE_ID_KEY);
		partialMessageService.removePartialMessage(id);
	}
}
