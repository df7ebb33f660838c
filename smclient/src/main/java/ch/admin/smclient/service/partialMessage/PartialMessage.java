/*
 * A JPA entity holding posted message XML with the mandant's sedex ID and a creation time. It has
 * no setters, so its fields are set only by the constructor or the persistence provider.
 */
package ch.admin.smclient.service.partialMessage;

import java.util.Date;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * A prefilled message that another system posted for a mandant.
 */
@Entity
public class PartialMessage {

	/**
	 * Generated by the provider on persist; the id is null before then.
	 */
	@Id
	@GeneratedValue
	private Integer id;

	/**
	 * Stored as a large object, since a message XML can exceed an ordinary column.
	 */
	@Lob
	private String xml;

	private String sedexId;

	@Temporal(TemporalType.TIMESTAMP)
	private Date created;

	/**
	 * The no-argument constructor that JPA needs to load rows.
	 */
	public PartialMessage() {
	}

	public PartialMessage(String sedexId, String xml) {
		this.sedexId = sedexId;
		this.xml = xml;
		// Holds the time of construction, not of persisting.
		this.created = new Date();
	}

	public Integer getId() {
		return id;
	}

	public String getXml() {
		return xml;
	}

	public String getSedexId() {
		return sedexId;
	}

	public Date getCreated() {
		return created;
	}
}
