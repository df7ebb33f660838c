/*
 * A persisted record of one state change of a message, set only through the constructor. Its
 * message link is why DeletedMessageCheck deletes audits before the messages they refer to.
 */
package ch.admin.smclient.model;

import java.util.Date;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * One state change of a message.
 */
@Entity
public class Audit {

	/**
	 * Generated by the persistence provider when the audit is first saved; it is null before that.
	 */
	@Id
	@GeneratedValue
	private Long id;

	@ManyToOne
	private Message message;

	private int state;

	@Temporal(TemporalType.TIMESTAMP)
	private Date date;

	private String username;

	private String description;

	public Audit() {
	}

	public Audit(Message message, int state, Date date, String username, String description) {
		this.message = message;
		this.state = state;
		this.date = date;
		this.username = username;
		this.description = description;
	}

	public Long getId() {
		return id;
	}

	public Message getMessage() {
		return message;
	}

	public int getState() {
		return state;
	}

	public Date getDate() {
		return date;
	}

	public String getUsername() {
		return username;
	}

	public String getDescription() {
		return description;
	}
}
