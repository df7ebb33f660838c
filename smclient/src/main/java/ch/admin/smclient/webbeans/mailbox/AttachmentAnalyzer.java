/*
 * Finds the header, attachment and attachment-file complex types in the current session's schema
 * when the component is created. It then uses them to create, add, remove and fill the
 * header/attachment part of a message binding object. The message is navigated with JXPath along
 * header/attachment, which holds either a list of attachment objects or a single one, and the add,
 * remove and fill methods handle both shapes. Binding instances are created reflectively from
 * schema type names through the object factory. Whether an element is required is computed from
 * schema minOccurs once and then cached for the conversation.
 */
package ch.admin.smclient.webbeans.mailbox;

import ch.admin.smclient.model.User;
import ch.admin.smclient.schema.MinOccursVisitor;
import ch.admin.smclient.schema.ObjectFactory;
import ch.admin.smclient.schema.SchemaParser;

import com.sun.xml.xsom.XSComplexType;
import com.sun.xml.xsom.XSSchemaSet;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.faces.context.FacesContext;

import org.apache.commons.jxpath.JXPathContext;
import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.AutoCreate;
import org.jboss.seam.annotations.Create;
import org.jboss.seam.annotations.In;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Scope;
import org.jboss.seam.log.LogProvider;
import org.jboss.seam.log.Logging;

/**
 * Analyzes the attachment part of BVx messages.
 */
@Name("attachmentAnalyzer")
@Scope(ScopeType.CONVERSATION)
@AutoCreate
public class AttachmentAnalyzer {

	/**
	 * JXPath expression resolved against the message's properties: first the header property, then
	 * its attachment property.
	 */
	private static final String ATTACHMENT_XML_PATH = "header/attachment";

	private static final LogProvider log = Logging.getLogProvider(AttachmentAnalyzer.class);

	private static final String HEADER_TYPE = "headerType";

	/**
	 * Case-insensitive name prefixes that init matches against schema complex type names; a type
	 * named AttachmentTypeV2, for example, would count as the attachment type.
	 */
	private static final String ATTACHMENT_TYPE = "attachmentType";
	private static final String ATTACHMENT_FILE_TYPE = "attachmentFileType";
	/**
	 * Namespace fragment that marks a type from the common schema; init lets a type from any other
	 * namespace replace one from such a namespace.
	 */
	private static final String COMMON_IDENT = "eahv_iv_common";
	private static final String ATTACHMENT_PREFIX = "attachments";
    /**
     * First sortOrder value; the attachment given this number is marked as the leading document.
     */
    private static final int SORT_ORDER_START = 1;
	
	/**
	 * Path segment placed after the attachments prefix in each file's pathFileName.
	 */
	private String suffix;

	private XSComplexType headerType;
	private XSComplexType attachmentType;
	private XSComplexType attachmentFileType;
	@SuppressWarnings("unused")
	private XSComplexType extensionType;

	/**
	 * Lazily computed answers of the is...Required methods; null means not yet computed, and after
	 * that the cached value is returned for the rest of the conversation.
	 */
	private Boolean needsDocType;
	private Boolean needsDocDate;
	private Boolean needsAttachments;

	@In
	private ObjectFactory objectFactory;

	@In
	private SchemaParser schemaParser;
	
	@In
	private User user;

	@Create
	public void init() {
		// A slot is filled by the first matching name and is overwritten only while it still holds
		// a type whose namespace contains the common marker. Example: a common attachmentType
		// followed by a domain attachmentType ends with the domain one; in the reverse order the
		// domain one is kept because it is not common.
		final Iterator<XSComplexType> types = lookupSchema().iterateComplexTypes();

		while (types.hasNext()) {
			final XSComplexType type = types.next();

			if (isType(type.getName(), ATTACHMENT_TYPE)
					&& (attachmentType == null || isCommon(attachmentType.getTargetNamespace()))) {
				attachmentType = type;
			} else if (isType(type.getName(), ATTACHMENT_FILE_TYPE)
					&& (attachmentFileType == null || isCommon(attachmentFileType.getTargetNamespace()))) {
				attachmentFileType = type;
			} else if (isType(type.getName(), HEADER_TYPE)
					&& (headerType == null || isCommon(headerType.getTargetNamespace()))) {
				headerType = type;
			}
		}

		// Missing types only produce a warning; isComplete lets callers check this state before
		// using the other methods.
		if (!typesFound()) {
			log.warn("w-0301 | init(): Could not initialize properly: attachmentType=" + attachmentType
					+ ",attachmentFileType=" + attachmentFileType + ",headerType=" + headerType);
		}
	}

	public boolean isComplete() {
		return typesFound();
	}

	/**
	 * Is type "documentType" of type attachment required?
	 * 
	 * @return
	 */
	public boolean isDocTypeRequired() {
		if (needsDocType != null) {
			return needsDocType;
		}

		needsDocType = isRequired("documentType", attachmentType);
		return needsDocType;
	}

	/**
	 * Is date "documentDate" of type attachment required?
	 * 
	 * @return
	 */
	public boolean isDocDateRequired() {
		if (needsDocDate != null) {
			return needsDocDate;
		}

		needsDocDate = isRequired("documentDate", attachmentType);
		return needsDocDate;
	}

	/**
	 * Is attachment required in header or in extensionType?
	 * 
	 * @return
	 */
	public boolean isAttachmentsRequired() {
		if (needsAttachments != null) {
			return needsAttachments;
		}

		// isRequired returns false for a null type, so either type may be absent.
		needsAttachments = isRequired("attachment", headerType) || isRequired("attachment", extensionType);
		return needsAttachments;
	}

	/**
	 * Fill attachment part of BVx messages. This method will process attachment
	 * as list as well as a simple object.
	 * 
	 * @param message
	 * @param attachments
	 * @return
	 * @throws Exception
	 */
	public Object fillAttachments(Object message, List<Attachment> attachments) throws Exception {
		// The list branch merges each attachment into the list element at the same index, so the
		// list needs at least as many elements as there are attachments. The single-object branch
		// uses only the first attachment, and get(0) throws IndexOutOfBoundsException on an empty
		// list.
		final Object object = extractAttachmentObject(message);

		if (object instanceof List<?>) {
			fillAttachmentList((List<Object>) object, attachments);
		} else {
			setAttachment(message, attachments.get(0));
		}

		return message;
	}

	/**
	 * Add an attachment object to the parent at the end of the list if any.
	 * 
	 * @param messageObject
	 * @throws Exception
	 */
	public void addAttachmentObject(Object messageObject) throws Exception {
		final Object object = extractAttachmentObject(messageObject);

		// A new empty binding instance of the attachment type is appended to the list, or replaces
		// the single object when the part is not a list.
		if (object instanceof List<?>) {
			((List<Object>) object).add(instanceOf(attachmentType));
		} else {
			putAttachmentObject(messageObject, instanceOf(attachmentType));
		}
	}

	/**
	 * Removes the attachment object at the given index.
	 * 
	 * @param messageObject
	 */
	public void removeAttachmentObject(Object messageObject, int index) {
		final Object object = extractAttachmentObject(messageObject);
		// A single attachment object is left in place; only a list loses the element at index.
		if (object instanceof List<?>) {
			((List<?>) object).remove(index);
		}
	}

	/**
	 * Extracts the attachment object of the whole BVx message.
	 * 
	 * @param message
	 * @return
	 */
	public Object extractAttachmentObject(Object message) {
		final JXPathContext mainContext = JXPathContext.newContext(message);
		return mainContext.getValue(ATTACHMENT_XML_PATH);
	}

	/**
	 * Sets the given attachment object into the the given BVx message.
	 * 
	 * @param message
	 * @param attachment
	 */
	public void putAttachmentObject(Object message, Object attachment) {
		final JXPathContext mainContext = JXPathContext.newContext(message);

		mainContext.setValue(ATTACHMENT_XML_PATH, attachment);
	}

	/**
	 * Extracts type of document of type attachment.
	 * 
	 * @return
	 */
	public Class<?> extractDocumentType() throws Exception {
		final Object attInstance = instanceOf(attachmentType);
		// getDeclaredField sees only fields declared in the binding class itself and throws
		// NoSuchFieldException if documentType is not among them.
		final Field documentType = attInstance.getClass().getDeclaredField("documentType");

		return documentType.getType();
	}

	/**
	 * Merge {@link Attachment} object into XML binding object.
	 * 
	 * @param attachment
	 * @param counter
	 * @param attInstance
	 * @return
	 * @throws Exception
	 */
	private Object mergeAttachment(Attachment attachment, int counter, Object attInstance) throws Exception {
		final JXPathContext attContext = JXPathContext.newContext(attInstance);

		// Example: counter 1 gives leadingDocument true and sortOrder 1; counter 2 gives false and
		// 2.
		attContext.setValue("leadingDocument", counter == SORT_ORDER_START);
		attContext.setValue("sortOrder", counter++);
		attContext.setValue("documentFormat", attachment.getFileType());

		// The file list is taken from the binding instance and refilled in place.
		final List<Object> fileList = (List<Object>) attContext.getValue("file");
		fillFileList(fileList, attachment);

		return attInstance;
	}

	private XSSchemaSet lookupSchema() {
		// Parses the schema for the user's mandant sedex ID and the schema file name stored in the
		// session.
		return schemaParser.parseSchema(user.getMandantSedexId(), currentSchema());
	}

	private String currentSchema() {
		// Needs an active faces request; the schema file name is read from the session under the
		// parser's key.
		final Map<String, Object> session = FacesContext.getCurrentInstance().getExternalContext().getSessionMap();

		return (String) session.get(SchemaParser.SCHEMA_FILENAME_KEY);
	}

	private boolean isType(String name, String typeName) {
		return name != null && name.toLowerCase().startsWith(typeName.toLowerCase());
	}

	private boolean typesFound() {
		return attachmentType != null && attachmentFileType != null && headerType != null;
	}

	private Object instanceOf(XSComplexType type) throws Exception {
		// The target namespace and type name are turned into a class name, which is looked up for
		// the current schema and instantiated through its no-argument constructor.
		final String name = objectFactory.toClassName(type.getTargetNamespace(), type.getName());
		final Class<?> toClass = objectFactory.getClassByName(currentSchema(), name);

		return toClass.newInstance();
	}

	private boolean isRequired(String elemName, XSComplexType type) {
		if (type == null) {
			return false;
		}

		final MinOccursVisitor visitor = new MinOccursVisitor(elemName);
		type.getContentType().visit(visitor);

		// The visitor reports the minOccurs of elemName within the type's content; a value of one
		// or more means the element is required.
		return visitor.getMinOccurs().intValue() > 0;
	}

	private void fillAttachmentList(List<Object> attachmentList, List<Attachment> attachments) throws Exception {
		for (int i = 0; i < attachments.size(); i++) {
			Attachment attachment = attachments.get(i);
			// Sort orders start at SORT_ORDER_START, so index 0 gets 1 and index 1 gets 2.
			mergeAttachment(attachment, SORT_ORDER_START + i, attachmentList.get(i));
		}
	}

	private void setAttachment(Object message, Attachment attachment) throws Exception {
		final Object attachmentObject = extractAttachmentObject(message);
		mergeAttachment(attachment, SORT_ORDER_START, attachmentObject);
	}

	private void fillFileList(List<Object> fileList, Attachment attachment) throws Exception {
		// Files already in the binding are dropped, so the list mirrors the attachment's current
		// uploads.
		fileList.clear();
		int counter = 1;

		for (FileUpload upload : attachment.getFiles()) {
			final Object attFileInstance = instanceOf(attachmentFileType);
			final JXPathContext attFileContext = JXPathContext.newContext(attFileInstance);

			String name = new String(upload.getName().getBytes(), StandardCharsets.UTF_8);
			log.debug("fillFileList(): add filename to list " + upload.getName() + " utf-8 " + name);
			// Example: suffix _1 and upload a.pdf give attachments_1/a.pdf; internalSortOrder
			// counts 1, 2, ... within this attachment.
			attFileContext.setValue("pathFileName", ATTACHMENT_PREFIX + suffix + "/" + upload.getName());
			attFileContext.setValue("internalSortOrder", counter++);

			fileList.add(attFileInstance);
		}
	}

	private boolean isCommon(String namespace) {
		return namespace != null && namespace.contains(COMMON_IDENT);
	}

	/**
	 * The suffix must be set before fillAttachments because fillFileList puts it into every file
	 * path; AttachmentBean.save sets it from the message file producer just before filling.
	 */
	public void setSuffix(String suffix) {
		this.suffix = suffix;
	}
}
