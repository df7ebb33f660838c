/*
 * An entity keyed by sedex ID, with an active flag and the set of transport domains the mandant
 * uses.
 */
package ch.admin.smclient.model;

import java.util.LinkedHashSet;
import java.util.Set;

import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;

/**
 * An organisation known by its sedex ID.
 */
@Entity
public class Mandant {

	@Id
	private String sedexId;

	private boolean active;

	/**
	 * Loaded eagerly with the mandant through the MANDANT_DOMAIN join table. The LinkedHashSet
	 * keeps insertion order and drops duplicates by Domain's name-based equality.
	 */
	@ManyToMany(fetch = FetchType.EAGER)
	@JoinTable(name = "MANDANT_DOMAIN", joinColumns = @JoinColumn(name = "SEDEXID"), inverseJoinColumns = @JoinColumn(name = "DOMAIN_NAME"))
	private Set<Domain> domains = new LinkedHashSet<Domain>();

	public Mandant() {
	}

	public String getSedexId() {
		return sedexId;
	}

	public void setSedexId(String sedexId) {
		this.sedexId = sedexId;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public Set<Domain> getDomains() {
		return domains;
	}
}
