package ch.admin.smclient.service;

/**
 * Names of the files that a message zip holds.
 */
public final class StatusCode {

	private StatusCode() {
	}

	public enum MessageType {
		MESSAGE_XML_NAME("message"),
		ERROR_XML_NAME("error");

		private static final String EXTENSION = ".xml";

		private final String name;

		MessageType(String name) {
			this.name = name;
		}

		public String getFileName() {
			return getFileName("");
		}

		/**
		 * For example, suffix "_000001" gives "message_000001.xml".
		 */
		public String getFileName(String suffix) {
			return name + suffix + EXTENSION;
		}

		public String getFileNameNoSuffix() {
			return name;
		}
	}
}
