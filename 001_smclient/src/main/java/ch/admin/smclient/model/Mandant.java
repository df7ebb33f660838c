package ch.admin.smclient.model;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.ManyToMany;

/**
 * An organisation known by its sedex ID.
 */
@Entity
public class Mandant {

	@Id
	private String sedexId;

	private boolean active;

	@ManyToMany(fetch = FetchType.EAGER)
	private List<Domain> domains = new ArrayList<Domain>();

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

	public List<Domain> getDomains() {
		return domains;
	}
}
