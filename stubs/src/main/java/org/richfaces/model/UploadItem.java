/* Stand-in for RichFaces 3 (not served by any registry): what the upload widget hands to its listener. */
package org.richfaces.model;

import java.io.File;

/**
 * One uploaded file: the name the browser sent and the temporary file holding its bytes.
 */
public class UploadItem {

	private final String fileName;

	private final File file;

	public UploadItem(String fileName, File file) {
		this.fileName = fileName;
		this.file = file;
	}

	public String getFileName() {
		return fileName;
	}

	public File getFile() {
		return file;
	}
}
