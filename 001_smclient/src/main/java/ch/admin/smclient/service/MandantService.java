package ch.admin.smclient.service;

import ch.admin.smclient.model.Mandant;
import ch.admin.smclient.util.InvalidMandantStateException;

import java.util.List;

public class MandantService {

	public void persist(Mandant mandant) {
		throw new UnsupportedOperationException("issue 6");
	}

	public void toggleActiveStateMandanten(List<String> sedexIds) throws InvalidMandantStateException {
		throw new UnsupportedOperationException("issue 6");
	}

	public List<Mandant> findAllAdmin() {
		throw new UnsupportedOperationException("issue 6");
	}
}
