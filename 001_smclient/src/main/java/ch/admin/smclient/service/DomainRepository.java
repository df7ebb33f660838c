package ch.admin.smclient.service;

import ch.admin.smclient.model.Domain;

import java.util.List;

public class DomainRepository {

	/**
	 * The domains of a mandant.
	 */
	public List<Domain> findAll(String sedexId) {
		throw new UnsupportedOperationException("issue 3");
	}

	public Domain findByName(String name) {
		throw new UnsupportedOperationException("issue 3");
	}
}
