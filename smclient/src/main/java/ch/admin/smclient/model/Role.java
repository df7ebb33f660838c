/*
 * An entity keyed by role name, equal to another role only when both carry the same non-null name,
 * so a nameless role equals no role, itself included.
 */
package ch.admin.smclient.model;

import javax.persistence.Entity;
import javax.persistence.Id;

/**
 * A role of the application: SuperUser, Admin, ActiveUser or PassiveUser.
 */
@Entity
public class Role {

	@Id
	private String name;

	private String description;

	public Role() {
	}

	public Role(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Role && name != null && name.equals(((Role) o).name);
	}

	@Override
	public int hashCode() {
		return name == null ? 0 : name.hashCode();
	}
}
