/*
 * An entity holding a mandant's named setting as an unparsed string; readers such as
 * DeletedMessageCheck trim and parse the value themselves.
 */
package ch.admin.smclient.model;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.ManyToOne;

/**
 * A named setting of a mandant, such as timeout.time or keep.deleted.time.
 */
@Entity
public class Property {

	@Id
	@GeneratedValue
	private Long id;

	private String name;

	@Column(name = "PROPERTY_VALUE")
	private String value;

	@ManyToOne
	private Mandant mandant;

	public Property() {
	}

	public Property(Mandant mandant, String name, String value) {
		this.mandant = mandant;
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	@Override
	public String toString() {
		// Renders as name=value, for example keep.deleted.time=30; a null value prints as null.
		return name + "=" + value;
	}
}
