package ch.admin.smclient.plugins;

import java.io.File;

/**
 * A registered plug-in jar.
 */
public interface IPlugin {

	File getFile();
}
