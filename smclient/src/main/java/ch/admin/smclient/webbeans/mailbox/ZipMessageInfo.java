package ch.admin.smclient.webbeans.mailbox;

import ch.admin.smclient.service.DomainParameters;

import java.io.File;
import java.util.Collections;
import java.util.List;

/**
 * Object holding required information to build a zip file.
 */
public class ZipMessageInfo {
	/**
	 * Immutable holder. A missing answerFolder makes MessageFileProducer build a new folder from
	 * the attachments; an existing one is reused as is.
	 */
	private final Object messageObject;
	private final String schema;
	private final File answerFolder;
	private final List<Attachment> attachments;
	private final String domain;

	/**
	 * Constructor 
	 * @param messageObject
	 * @param schema
	 */
	public ZipMessageInfo(Object messageObject, String schema) {
		// Resolves to the constructor without a domain, so the domain is STANDARD. The null
		// answerFolder and empty attachments give a new message without attachments.
		this(messageObject, schema, null, emptyAttachments());
	}

	/**
	 * Constructor 
	 * @param messageObject
	 * @param schema
	 * @param answerFolder
	 * @param domain
	 */
	public ZipMessageInfo(Object messageObject, String schema, File answerFolder, String domain) {
		// Attachments are empty. With an existing answerFolder, its files are reused instead.
		this(messageObject, schema, answerFolder, emptyAttachments(), domain);
	}

	/**
	 * Constructor 
	 * @param messageObject
	 * @param schema
	 * @param attachments
	 * @param domain
	 */
	public ZipMessageInfo(Object messageObject, String schema,
			List<Attachment> attachments, String domain) {
		// answerFolder is null, so the attachments are moved into a new temp folder.
		this(messageObject, schema, null, attachments, domain);
	}

	/**
	 * Constructor 
	 * @param messageObject
	 * @param schema
	 * @param answerFolder
	 * @param attachments
	 * @param domain
	 */
	public ZipMessageInfo(Object messageObject, String schema, File answerFolder,
			List<Attachment> attachments, String domain) {
		this.messageObject = messageObject;
		this.schema = schema;
		this.answerFolder = answerFolder;
		this.attachments = attachments;
		this.domain=domain;
	}
	
	/**
	 * Constructor with DomainParameters.STANDARD
	 * @param messageObject
	 * @param schema
	 * @param answerFolder
	 * @param attachments
	 */
	public ZipMessageInfo(Object messageObject, String schema, File answerFolder,List<Attachment> attachments) {
		this(messageObject, schema, answerFolder,attachments, DomainParameters.STANDARD.getName() );
	}

	/**
	 * Returns an empty list of attachments.
	 * 
	 * @return list of attachments
	 */
	private static List<Attachment> emptyAttachments() {
		// Immutable list; it is only read while building the zip.
		return Collections.emptyList();
	}

	/**
	 * @return message object (normally an EventType)
	 */
	public Object getMessageObject() {
		return messageObject;
	}

	/**
	 * @return schema of message
	 */
	public String getSchema() {
		return schema;
	}

	/**
	 * @return folder where answered attachments and messages are located
	 */
	public File getAnswerFolder() {
		return answerFolder;
	}

	/**
	 * @return list of attachments
	 */
	public List<Attachment> getAttachments() {
		return attachments;
	}

	/**
	 * Compared with the ECH0058V4 name to choose the file suffix. Null means no suffix.
	 */
	public String getDomain() {
		return domain;
	}

	
}
