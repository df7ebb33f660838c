package ch.admin.smclient.process.util;

public class ContextInitializationHelper {

	public void contextInitialized() {
		throw new UnsupportedOperationException("issue 4");
	}

	public void contextDestroyed() {
		throw new UnsupportedOperationException("issue 4");
	}
}
