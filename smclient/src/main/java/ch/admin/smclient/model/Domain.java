/*
 * An entity whose identity is its name: equals and hashCode use only the name, so Mandant's domain
 * set holds one entry per name.
 */
package ch.admin.smclient.model;

import javax.persistence.Entity;
import javax.persistence.Id;

/**
 * A transport domain, named as in DomainParameters.
 */
@Entity
public class Domain {

	@Id
	private String name;

	public Domain() {
	}

	public Domain(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	@Override
	public boolean equals(Object o) {
		// A Domain without a name equals nothing, not even itself.
		return o instanceof Domain && name != null && name.equals(((Domain) o).name);
	}

	@Override
	public int hashCode() {
		return name == null ? 0 : name.hashCode();
	}

	@Override
	public String toString() {
		return name;
	}
}
