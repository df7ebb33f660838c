package ch.admin.smclient.service;

import ch.admin.smclient.model.Property;

public class PropertyRepository {

	public Property findByName(String sedexId, String name) {
		throw new UnsupportedOperationException("issue 3");
	}

	public void persist(Property property) {
		throw new UnsupportedOperationException("issue 3");
	}
}
