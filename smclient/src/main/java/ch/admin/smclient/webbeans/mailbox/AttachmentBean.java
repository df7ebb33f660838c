/*
 * Backs the attachment step of composing a message and keeps a list of Attachment objects. Adding
 * or removing an attachment makes the same change in the attachment part of the message binding,
 * which AttachmentAnalyzer edits. Uploads go through validateUpload, which moves accepted files
 * from an attachment's new files into its files and deletes rejected ones. save processes the
 * message fields, rejects a message with no files, writes the attachment data into the binding and
 * hands it to the message file producer to build the zip. The accepted MIME types start as TIFF
 * and PDF, and more can be added by enum name.
 */
package ch.admin.smclient.webbeans.mailbox;

import ch.admin.smclient.model.Domain;
import ch.admin.smclient.model.User;
import ch.admin.smclient.schema.SchemaParser;
import ch.admin.smclient.service.DomainRepository;

import com.sun.xml.xsom.XSSchemaSet;

import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.faces.context.FacesContext;
import javax.xml.bind.MarshalException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.AutoCreate;
import org.jboss.seam.annotations.Create;
import org.jboss.seam.annotations.End;
import org.jboss.seam.annotations.In;
import org.jboss.seam.annotations.Logger;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Scope;
import org.jboss.seam.contexts.Contexts;
import org.jboss.seam.core.Events;
import org.jboss.seam.faces.FacesMessages;
import org.jboss.seam.international.StatusMessage;
import org.jboss.seam.log.Log;

/**
 * Provides attachment functionality.
 */
@Name("attachmentBean")
@Scope(ScopeType.CONVERSATION)
@AutoCreate
public class AttachmentBean {

	/**
	 * Each constant pairs a MIME type with its file extensions; getAllExtensions joins them with
	 * commas, so TIFF gives tiff,tif.
	 */
	public static enum SupportedMimeTypes {
		TIFF("image/tiff", new String[] { "tiff", "tif" }),
		PDF("application/pdf", "pdf"),
		CSV("text/plain", "csv"),
		XLSX("application/zip", "xlsx");
		
            private final String mimeType;
            private final String[] extensions;

            SupportedMimeTypes(String mimeType, String extension) {
                this.mimeType = mimeType;
                this.extensions = new String[] { extension };
            }
            
            SupportedMimeTypes(String mimeType, String[] extensions) {
                this.mimeType = mimeType;
                this.extensions = extensions;
            }
 
            public String getAllExtensions() {
                return String.join(",", extensions);
            }
		
            public String getMimeType() {
                return mimeType;
            }

            public String[] getExtensions() {
                return extensions;
            }
		
	}
	
	@In(create = true)
	FacesMessages facesMessages;

	@Logger
	Log log;

	private static final String NAV_REDIRECT = "redirect";
	private static final String NAV_BACK = "back";
	private static final String NAV_DONE = "thanks";
	
	/**
	 * Allows only ASCII letters, digits, slash, underscore, hyphen and dot, and the whole name
	 * must match. report-1.pdf passes, while report 1.pdf fails on the space; the star also lets
	 * an empty name match.
	 */
	private static final Pattern FILE_NAME_PATTERN = Pattern.compile("[A-Za-z0-9/_\\-.]*");
	
	/**
	 * Attachments edited on the page; add and remove change the entry at the same index in the
	 * binding's attachment part.
	 */
	List<Attachment> attachments;

	/**
	 * Accepted MIME types; it is an EnumSet, so adding a type twice has no effect.
	 */
	private Collection<SupportedMimeTypes> mimeType;

	@In
	private AttachmentAnalyzer attachmentAnalyzer;

	/**
	 * Message binding object being composed; the injection is optional, so it may be absent from
	 * the context.
	 */
	@In(required = false)
	private Object messageTransfer;

	@In(required = false)
	private MessageType messageType;

	@In
	private DomainRepository domainRepository;

	@In
	private MessageFileProducer messageFileProducer;

	@In
	private User user;

	@In 
	SchemaParser schemaParser;
	
	@Create
	public void init() throws Exception {
		initAttachments();
		initFileExtensions();
	}

	/**
	 * Adds a new {@link Attachment} to internal list for the being processed
	 * BVx message.
	 * 
	 * @return
	 */
	public String add() throws Exception {
		attachments.add(new Attachment());
		// Appends a matching empty binding object so both sides grow together.
		attachmentAnalyzer.addAttachmentObject(messageTransfer);

		return NAV_REDIRECT;
	}

	/**
	 * Removes the given {@link Attachment} and all its files from the being
	 * processed BVx message.
	 * 
	 * @param attachment
	 * @return
	 */
	public String remove(Attachment attachment) {
		attachment.deleteAll();

		// The attachment must be in the list; otherwise indexOf gives -1 and the removal throws.
		int index = attachments.indexOf(attachment);

		attachments.remove(index);
		// The same index removes the matching binding entry, which has an effect only when the
		// binding part is a list.
		attachmentAnalyzer.removeAttachmentObject(messageTransfer, index);

		return NAV_REDIRECT;
	}

	/**
	 * Navigate back to reply
	 * 
	 * @return
	 */
	public String back() {

		// Builds the outcome from the conversation's messageId: a missing or empty ID gives back,
		// and ID 42 gives back_42.
		Object messageId = Contexts.getConversationContext().get("messageId");
		String msgId = messageId == null ? null : String.valueOf(messageId);
		
		if ( StringUtils.isEmpty(msgId) ) {
			return NAV_BACK;			
		}
		
		return NAV_BACK + "_" + msgId;
	}
	
	/**
	 * Returns a shortened version of the FileName if it is above a threshold
	 * @param filename
	 * @return
	 */
	public String getRestrictedLengthFileName(String filename) {
		
		int filenameLength = filename.length();
		
		// Names over 36 characters keep the first 28 and the last 8 around an ellipsis, 39
		// characters in all; a 40-character name loses its characters 28 to 31.
		if ( filenameLength > 36) {
			return filename.substring(0, 28) + "..." + filename.substring( filenameLength - 8);
		}
		
		return filename;
	}
	
	
	/**
	 * validation helper, to check all attachments, if filename is already used
	 * @param name
	 * @return
	 */
	private boolean isFileInAttachmentsList( final String name) {
		// Compares only files already accepted into any attachment, by exact, case-sensitive name;
		// peek only logs each comparison.
		return attachments.stream().flatMap( a -> a.getFiles().stream()) 
							       .peek( fu -> log.debug("isFileInAttachmentsList(): Name checked {0} against {1}", fu.getName(), name))
							       .anyMatch( fu -> fu.getName().equals(name));
	}
	
	/**
	 * Validates mime type and removes {@link FileUpload} from {@link Attachment} if its
	 * invalid.
	 * 
	 * @param attachment
	 */
	public void validateUpload(Attachment attachment) {
		// Checks run in order: MIME validity, duplicate name, name pattern. A file is rejected
		// with a message for the first check it fails, then removed from the new files and its
		// stored file deleted.
		final List<FileUpload> files = attachment.getNewFiles();

		for ( Iterator<FileUpload> fileIt = files.iterator(); fileIt.hasNext();) {

			FileUpload next = fileIt.next();
			
			log.debug("validateUpload(): File to add:" + next.getName());

			if (!next.isValid()) {
				FacesMessages.instance().add(StatusMessage.Severity.ERROR, "#{messages['attachment.invalid.mimetype']} {0}",
						next.getName());
				fileIt.remove();
				FileUtils.deleteQuietly(next.getFile());
			} else if ( isFileInAttachmentsList(next.getName())) {
				log.info("i-0302 | validateUpload(): File already exists:" + next.getName());

				FacesMessages.instance().add(StatusMessage.Severity.WARN, "#{messages['attachment.file.alreadyexists']} {0}",
						next.getName());
				
				fileIt.remove();
				FileUtils.deleteQuietly(next.getFile());
			} else if (!isFileNameValid(next.getName())) {
				FacesMessages.instance().add(StatusMessage.Severity.WARN, "#{messages['attachment.invalid.filename']} '{0}'",
						next.getName());
				fileIt.remove();
				FileUtils.deleteQuietly(next.getFile());
			} else {
				log.debug("validateUpload(): File added:" + next.getName());
				// Accepting the file here makes a later file with the same name in the same batch
				// fail the duplicate check.
				attachment.files.add(next);
			}
		}

		// Rejected files were already removed and accepted ones now sit in files, so the new list
		// is emptied for the next upload.
		files.clear();
	}

	private boolean isFileNameValid(String name) {
		return FILE_NAME_PATTERN.matcher(name).matches();
	}
	
	/**
	 * Determines whether the BVx message to a list of attachment objects or to a
	 * simple object.
	 * 
	 * @return
	 */
	public boolean isAttachmentList() {
		// Decided per message by whether the JXPath lookup returns a list.
		return attachmentAnalyzer.extractAttachmentObject(messageTransfer) instanceof List<?>;
	}

	/**
	 * Determines whether the document type of the attachment type of the BVx
	 * message is not a string type
	 * 
	 * @return
	 */
	public boolean isStringType() throws Exception {
		// Because String is final, this is true for any documentType field type other than String.
		return !String.class.isAssignableFrom(attachmentAnalyzer.extractDocumentType());
	}

	/**
	 * Saves all entered data to a file, generating the message structure out of
	 * all internally combined data.
	 * 
	 * @return
	 */
	@End
	public String save() throws Exception {
		// Fields are processed against the current schema first, so the file check and the zip
		// work on the processed message.
		XSSchemaSet schema = schemaParser.parseCurrentSchema();
		messageTransfer = ComposeBean.processFields(messageTransfer, schema, messageType);

		// Returning null keeps the user on the same page with the error.
		if (!hasFilesInAttachments()) {
			FacesMessages.instance().add(StatusMessage.Severity.ERROR, "#{messages['attachment.error.empty']}");
			return null;
		}

		final Domain domain = domainRepository.findByName(messageType.getDomain());
		final ZipMessageInfo zipMessageInfo = new ZipMessageInfo(messageTransfer, currentSchema(), attachments, domain.getName());

		// The suffix must be set before fillAttachments, since it becomes part of every file's
		// pathFileName.
		attachmentAnalyzer.setSuffix(messageFileProducer.getSuffix(zipMessageInfo));
		attachmentAnalyzer.fillAttachments(messageTransfer, attachments);

		try {
			// A MarshalException keeps the user on the page with its message shown; other
			// exceptions propagate.
			messageFileProducer.createZipMessage(user.getMandantSedexId(), zipMessageInfo, domain);
		} catch (MarshalException e) {
            // the message may contain user input, so it is passed as a parameter, not as template
            facesMessages.add(StatusMessage.Severity.ERROR, "{0}", e.getMessage());
            return null;
		}

		// Only a successful write raises MESSAGE_SAVED and navigates to the thanks outcome.
		Events.instance().raiseEvent(ComposeBean.MESSAGE_SAVED);
		return NAV_DONE;
	}

	public void addFileExtension(final String supportedMimeTypeName) {
		// The name must be an enum constant name such as CSV; valueOf throws
		// IllegalArgumentException otherwise.
		addFileExtension(SupportedMimeTypes.valueOf(supportedMimeTypeName));
	}

	private void initAttachments() throws Exception {
		attachments = new LinkedList<Attachment>();
		attachments.add(new Attachment());

		// A binding attachment object is added here only when the schema does not require
		// attachments.
		if (!attachmentAnalyzer.isAttachmentsRequired()) {
			attachmentAnalyzer.addAttachmentObject(messageTransfer);
		}
	}

	private void initFileExtensions() {
		// TIFF and PDF are accepted by default; addFileExtension widens the set.
		mimeType = EnumSet.of(SupportedMimeTypes.TIFF, SupportedMimeTypes.PDF);
	}
	
	private void addFileExtension(SupportedMimeTypes supportedMimeType) {
		mimeType.add(supportedMimeType);
	}

	private String currentSchema() {
		final Map<String, Object> session = FacesContext.getCurrentInstance().getExternalContext().getSessionMap();
		return (String) session.get(SchemaParser.SCHEMA_FILENAME_KEY);
	}
	
	private boolean hasFilesInAttachments() {
		for (Attachment att : attachments) {
			// True as soon as any attachment has at least one accepted file; a null file list
			// counts as empty.
			if (att.getFiles() != null && !att.getFiles().isEmpty()) {
				return true;
			}
		}
		return false;
	}

	public List<Attachment> getAttachments() {
		return attachments;
	}
	
	public Collection<SupportedMimeTypes> getMimeType() {
		// Read-only view; changes go through addFileExtension.
		return Collections.unmodifiableCollection(mimeType);
	}
	
	public Map<String, String> getFileExtensions() {
		// Maps each MIME type to its joined extensions, such as image/tiff to tiff,tif; each
		// constant has a distinct MIME type, so toMap never meets a duplicate key.
		return Collections.unmodifiableMap(mimeType.stream().collect(Collectors.toMap(SupportedMimeTypes::getMimeType, SupportedMimeTypes::getAllExtensions)));
	}
	
	public MessageType getMessageType() {
		return messageType;
	}
}
