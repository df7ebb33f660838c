package ch.admin.smclient.service;

/**
 * The transport domains a mandant can be configured for.
 */
public enum DomainParameters {
	STANDARD("standard"),
	ECH0058V4("eCH-0058v4"),
	ELM("elm");

	private final String name;

	DomainParameters(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	/**
	 * An unknown name throws IllegalArgumentException.
	 */
	public static DomainParameters valueOfName(String name) {
		for (DomainParameters domain : values()) {
			if (domain.name.equals(name)) {
				return domain;
			}
		}
		throw new IllegalArgumentException("Unknown domain " + name);
	}
}
