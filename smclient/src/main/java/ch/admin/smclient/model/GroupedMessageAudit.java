/*
 * An entity linking an inner messageId to the Message that carried it; it owns the foreign key
 * behind Message.internalMessages.
 */
package ch.admin.smclient.model;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.ManyToOne;

/**
 * An internal message, known by its messageId, that travelled inside a message.
 */
@Entity
public class GroupedMessageAudit {

	@Id
	@GeneratedValue
	private Long id;

	private String messageId;

	/**
	 * The owning side of the link: setting message here, not adding to internalMessages, is what
	 * gets stored.
	 */
	@ManyToOne
	private Message message;

	public GroupedMessageAudit() {
	}

	public GroupedMessageAudit(Message message, String messageId) {
		this.message = message;
		this.messageId = messageId;
	}

	public String getMessageId() {
		return messageId;
	}

	public Message getMessage() {
		return message;
	}
}
