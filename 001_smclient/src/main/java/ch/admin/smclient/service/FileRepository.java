package ch.admin.smclient.service;

import ch.admin.smclient.model.validate.message.Answer;
import ch.admin.smclient.model.validate.message.MessageDefinition;

import java.io.File;
import java.util.List;
import java.util.Optional;

/**
 * Reads a mandant's settings, message list, catalogs and schemas from its config folder.
 */
public class FileRepository {

	public int getFileChangeInterval(String sedexId) {
		throw new UnsupportedOperationException("issue 3");
	}

	public int getBackupTime(String sedexId) {
		throw new UnsupportedOperationException("issue 3");
	}

	public String getDefaultLocale(String sedexId) {
		throw new UnsupportedOperationException("issue 3");
	}

	public String getPrefixNumber(String sedexId) {
		throw new UnsupportedOperationException("issue 3");
	}

	public LDAPProperties getLDAPProperties(String sedexId) {
		throw new UnsupportedOperationException("issue 3");
	}

	public File getCatalogXml(String sedexId) {
		throw new UnsupportedOperationException("issue 3");
	}

	public File getCatalogWithPublicReferences(String sedexId) {
		throw new UnsupportedOperationException("issue 3");
	}

	public String getSchemaLocation(String sedexId, String namespace) {
		throw new UnsupportedOperationException("issue 3");
	}

	public String getSchemaFile(String sedexId, String type, String subtype) {
		throw new UnsupportedOperationException("issue 3");
	}

	public MessageDefinition getMessageDefinition(String sedexId, String type, String subtype) {
		throw new UnsupportedOperationException("issue 3");
	}

	public Optional<Answer> getAnswer(String sedexId, String type, String subtype) {
		throw new UnsupportedOperationException("issue 3");
	}

	public List<MessageDefinition> getFormServiceMessageDefinitions(String sedexId) {
		throw new UnsupportedOperationException("issue 3");
	}
}
