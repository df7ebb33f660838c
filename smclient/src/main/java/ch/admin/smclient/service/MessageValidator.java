package ch.admin.smclient.service;

import ch.admin.smclient.model.validate.message.MessageDefinition;
import ch.admin.smclient.util.ServicesUtil;

public class MessageValidator {

	/**
	 * True when the namespace is a version of that message type that the mandant's message list
	 * still allows, i.e. lists.
	 */
	public boolean checkIfMessageIsValid(String sedexId, String namespace, String type, String subtype) {
		MessageDefinition definition = ServicesUtil.getComponent(FileRepository.class).getMessageDefinition(sedexId, type, subtype);
		return definition != null && definition.getVersions().stream().anyMatch(v -> v.getNamespace().equals(namespace));
	}
}
