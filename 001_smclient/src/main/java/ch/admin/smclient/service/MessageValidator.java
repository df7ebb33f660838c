package ch.admin.smclient.service;

public class MessageValidator {

	public boolean checkIfMessageIsValid(String sedexId, String namespace, String type, String subtype) {
		throw new UnsupportedOperationException("issue 11");
	}
}
