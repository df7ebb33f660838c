/* Stand-in for RichFaces 3 (not served by any registry): what the upload widget hands to its listener. */
package org.richfaces.event;

import java.util.List;

import org.richfaces.model.UploadItem;

/**
 * The files of one finished upload.
 */
public class UploadEvent {

	private final List<UploadItem> uploadItems;

	public UploadEvent(List<UploadItem> uploadItems) {
		this.uploadItems = uploadItems;
	}

	public List<UploadItem> getUploadItems() {
		return uploadItems;
	}
}
