package ch.admin.smclient.webbeans.mailbox;

import java.io.File;

/**
 * An uploaded file, its name, and whether its content matches its extension.
 */
public class FileUpload {

	private final File file;

	private final String name;

	private final boolean valid;

	public FileUpload(File file, String name, boolean valid) {
		this.file = file;
		this.name = name;
		this.valid = valid;
	}

	public File getFile() {
		return file;
	}

	public String getName() {
		return name;
	}

	public boolean isValid() {
		return valid;
	}
}
