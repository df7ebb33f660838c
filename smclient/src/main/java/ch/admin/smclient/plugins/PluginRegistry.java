package ch.admin.smclient.plugins;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.JarFile;

import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.AutoCreate;
import org.jboss.seam.annotations.Logger;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Scope;
import org.jboss.seam.annotations.Synchronized;
import org.jboss.seam.log.Log;

/**
 * The registered plug-in jars, by absolute path. Each jar is opened in a class loader of its own.
 */
@Name("pluginRegistry")
@Scope(ScopeType.APPLICATION)
@AutoCreate
@Synchronized
public class PluginRegistry {
	@Logger
	Log log;

	private final Map<String, IPlugin> plugins = new HashMap<String, IPlugin>();

	public Map<String, IPlugin> getPlugins() {
		return new HashMap<String, IPlugin>(plugins);
	}

	/**
	 * A file that is not a readable jar throws; a plug-in already registered at its path is
	 * replaced, and its class loader closed.
	 */
	public void registerPlugin(File jar) throws IOException {
		new JarFile(jar).close();
		Plugin old = (Plugin) plugins.put(jar.getAbsolutePath(), new Plugin(jar));
		if (old != null) {
			old.getClassLoader().close();
		}
		log.info("registered plug-in {0}", jar.getAbsolutePath());
	}

	public void updatePlugin(String path) throws IOException {
		registerPlugin(new File(path));
	}

	public static class Plugin implements IPlugin {

		private final File file;

		private final URLClassLoader classLoader;

		Plugin(File file) throws IOException {
			this.file = file;
			this.classLoader = new URLClassLoader(new URL[] { file.toURI().toURL() }, PluginRegistry.class.getClassLoader());
		}

		public File getFile() {
			return file;
		}

		public URLClassLoader getClassLoader() {
			return classLoader;
		}
	}
}
