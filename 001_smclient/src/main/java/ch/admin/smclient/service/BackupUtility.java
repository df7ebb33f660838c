package ch.admin.smclient.service;

public class BackupUtility {

	public void setSedexId(String sedexId) {
		throw new UnsupportedOperationException("issue 6");
	}

	public void init() {
		throw new UnsupportedOperationException("issue 6");
	}

	public void backupDB(String sedexId) {
		throw new UnsupportedOperationException("issue 6");
	}

	public boolean restoreTables(String sedexId) {
		throw new UnsupportedOperationException("issue 6");
	}

	public boolean restoreFiles(String sedexId) {
		throw new UnsupportedOperationException("issue 6");
	}
}
