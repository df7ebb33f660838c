package ch.admin.smclient.service;

import ch.admin.smclient.model.Mandant;

import java.util.List;

public class MandantRepository {

	/**
	 * The active mandants.
	 */
	public List<Mandant> findAll() {
		throw new UnsupportedOperationException("issue 3");
	}

	public Mandant findById(String sedexId) {
		throw new UnsupportedOperationException("issue 3");
	}
}
