/*
 * An entity for one mailbox message, holding the header fields, the owning mandant, the folder it
 * sits in, its current state code and the path of its zip. The zip's path is stored as an absolute
 * path string and returned as a File. The state is kept as an int, which MessageState.valueOfCode
 * maps back to a state and its SimpleStatus. lastChange is the date that DeletedMessageCheck
 * compares against its cutoff, and internalMessages is the read side of the GroupedMessageAudit
 * link.
 */
package ch.admin.smclient.model;

import ch.admin.smclient.service.postfach.MailboxFolder;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * A message of a mandant's mailbox. Its zip is kept at messageLocation.
 */
@Entity
public class Message {

	/**
	 * The traffic-light status that a state stands for.
	 */
	public enum SimpleStatus {
		NOTSET, OK, FAILED, DELAYED
	}

	/**
	 * The states a message goes through, each with its code and simple status.
	 */
	public enum MessageState {
		/**
		 * For example, valueOfCode(300) gives RESEND, whose simple status is DELAYED. Codes must
		 * stay distinct, because the lookup returns the first match.
		 */
		RECEIVED(100, SimpleStatus.OK),
		DELETE(200, SimpleStatus.OK),
		RESTORE(201, SimpleStatus.OK),
		ANSWER(202, SimpleStatus.OK),
		RESEND(300, SimpleStatus.DELAYED),
		FAILED(400, SimpleStatus.FAILED);

		private final int code;

		private final SimpleStatus simpleStatus;

		MessageState(int code, SimpleStatus simpleStatus) {
			this.code = code;
			this.simpleStatus = simpleStatus;
		}

		public int getCode() {
			return code;
		}

		public SimpleStatus getSimpleStatus() {
			return simpleStatus;
		}

		/**
		 * Scans the constants in declaration order; a code that matches none, such as 0, throws
		 * IllegalArgumentException.
		 */
		public static MessageState valueOfCode(int code) {
			for (MessageState state : values()) {
				if (state.code == code) {
					return state;
				}
			}
			throw new IllegalArgumentException("Unknown message state code " + code);
		}
	}

	@Id
	@GeneratedValue
	private Long id;

	private String messageId;

	private String subject;

	private String senderId;

	private String recipientId;

	private String messageType;

	private String subMessageType;

	@ManyToOne
	private Mandant mandant;

	private String location;

	private String version;

	private int currentState;

	/**
	 * Stored by constant name, so reordering MailboxFolder does not change stored rows, but
	 * renaming a constant does.
	 */
	@Enumerated(EnumType.STRING)
	private MailboxFolder folder;

	private boolean read;

	@Temporal(TemporalType.TIMESTAMP)
	private Date messageDate;

	@Temporal(TemporalType.TIMESTAMP)
	private Date received;

	@Temporal(TemporalType.TIMESTAMP)
	private Date lastChange;

	/**
	 * This is the inverse side: GroupedMessageAudit.message holds the foreign key, so adding to
	 * this list alone stores nothing. Eager loading fills the list whenever the message is read.
	 */
	@OneToMany(mappedBy = "message", fetch = FetchType.EAGER)
	private List<GroupedMessageAudit> internalMessages = new ArrayList<GroupedMessageAudit>();

	public Long getId() {
		return id;
	}

	public String getMessageId() {
		return messageId;
	}

	public void setMessageId(String messageId) {
		this.messageId = messageId;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getSenderId() {
		return senderId;
	}

	public void setSenderId(String senderId) {
		this.senderId = senderId;
	}

	public String getRecipientId() {
		return recipientId;
	}

	public void setRecipientId(String recipientId) {
		this.recipientId = recipientId;
	}

	public String getMessageType() {
		return messageType;
	}

	public void setMessageType(String messageType) {
		this.messageType = messageType;
	}

	public String getSubMessageType() {
		return subMessageType;
	}

	public void setSubMessageType(String subMessageType) {
		this.subMessageType = subMessageType;
	}

	public Mandant getMandant() {
		return mandant;
	}

	public void setMandant(Mandant mandant) {
		this.mandant = mandant;
	}

	public File getMessageLocation() {
		// Returns null when no path is stored.
		return location == null ? null : new File(location);
	}

	public void setMessageLocation(File messageLocation) {
		// A relative File is resolved against the working directory at the time of the call.
		this.location = messageLocation == null ? null : messageLocation.getAbsolutePath();
	}

	/**
	 * The namespace of the message's version.
	 */
	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	/**
	 * The last two segments of the version namespace joined by "-": ".../sample-1001-000101/2"
	 * gives "sample-1001-000101-2".
	 */
	public String getVersionSuffix() {
		// split drops trailing empty segments, so "a/b/" gives "a-b"; a version without "/" is
		// returned unchanged.
		String[] segments = version.split("/");
		return segments.length < 2 ? version : segments[segments.length - 2] + "-" + segments[segments.length - 1];
	}

	public int getCurrentState() {
		return currentState;
	}

	public void setCurrentState(int currentState) {
		this.currentState = currentState;
	}

	public MailboxFolder getFolder() {
		return folder;
	}

	public void setFolder(MailboxFolder folder) {
		this.folder = folder;
	}

	public boolean isRead() {
		return read;
	}

	public void setRead(boolean read) {
		this.read = read;
	}

	public Date getMessageDate() {
		return messageDate;
	}

	public void setMessageDate(Date messageDate) {
		this.messageDate = messageDate;
	}

	public Date getReceived() {
		return received;
	}

	public void setReceived(Date received) {
		this.received = received;
	}

	public Date getLastChange() {
		return lastChange;
	}

	public void setLastChange(Date lastChange) {
		this.lastChange = lastChange;
	}

	public List<GroupedMessageAudit> getInternalMessages() {
		return internalMessages;
	}
}
