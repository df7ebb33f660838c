/*
 * Callback that receives a file or folder that has changed.
 */
package ch.admin.smclient.plugins;

import java.io.File;

public interface IFileListener {

	void fileChanged(File file);
}
