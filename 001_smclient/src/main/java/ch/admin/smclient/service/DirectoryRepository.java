package ch.admin.smclient.service;

import ch.admin.smclient.model.Domain;

import java.io.File;

/**
 * The folders of each mandant below the home folder.
 */
public class DirectoryRepository {

	public File getSmclientOutbox(String sedexId, Domain domain) {
		throw new UnsupportedOperationException("issue 3");
	}
}
