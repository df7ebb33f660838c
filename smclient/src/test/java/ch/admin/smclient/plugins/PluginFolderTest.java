/*
 * Starts the application on a temporary home, writes files into its plugins folder and then polls
 * the plugin registry, keyed by absolute path, until the expected registration appears. A handler
 * on the PluginListener logger collects logged messages, so the warnings for files that are not
 * jars can be checked. Each test uses its own file names, so one test's registrations cannot
 * satisfy another test's waits.
 */
package ch.admin.smclient.plugins;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import ch.admin.smclient.TestHome;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.jboss.seam.Component;
import org.jboss.seam.contexts.ServletLifecycle;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The started application watches <home>/plugins: PluginListener registers the jars dropped there.
 */
class PluginFolderTest {

	private static final Logger LISTENER_LOG = Logger.getLogger(PluginListener.class.getName());
	/**
	 * Copy-on-write lets the handler add messages from whichever thread logs while a test reads
	 * the list.
	 */
	private static final List<String> LOGGED = new CopyOnWriteArrayList<String>();
	private static File plugins;

	@BeforeAll
	static void start() throws Exception {
		// This is only the path; nothing here creates the folder.
		plugins = new File(TestHome.create(), "plugins");
		System.setProperty("ch.admin.smclient.startupWaitMillis", "3600000");
		// The handler is attached before the application begins, so messages logged from startup
		// on are captured.
		LISTENER_LOG.addHandler(new Handler() {
			public void publish(LogRecord record) {
				LOGGED.add(record.getMessage());
			}

			public void flush() {
			}

			public void close() {
			}
		});
		ServletLifecycle.beginApplication();
	}

	@AfterAll
	static void stop() {
		ServletLifecycle.endApplication();
	}

	@Test
	void droppedJarIsRegisteredAndReplacingItUpdatesIt() throws Exception {
		File jar = jar("a.jar", "1");
		PluginRegistry.Plugin first = await(jar, null);
		assertEquals("1", content(first));
		jar("a.jar", "2");
		// Passing the first registration makes the wait go on until the rewritten jar yields a new
		// plugin object, not just any entry.
		PluginRegistry.Plugin second = await(jar, first);
		assertEquals("2", content(second));
		assertNull(first.getClassLoader().getResource("plugin.txt"), "the old class loader is closed");
	}

	@Test
	void fileThatIsNoJarOnlyWarns() throws Exception {
		FileUtils.write(new File(plugins, "notes.txt"), "no jar", StandardCharsets.UTF_8);
		FileUtils.write(new File(plugins, "broken.jar"), "no jar", StandardCharsets.UTF_8);
		// b.jar is written after the two bad files, so waiting for its registration gives the
		// monitor time to reach them before the checks below.
		await(jar("b.jar", "b"), null);
		Map<String, IPlugin> registered = registry().getPlugins();
		assertFalse(registered.containsKey(new File(plugins, "notes.txt").getAbsolutePath()));
		assertFalse(registered.containsKey(new File(plugins, "broken.jar").getAbsolutePath()));
		assertTrue(LOGGED.contains("deployed file notes.txt is no jar file"), LOGGED::toString);
		assertTrue(LOGGED.contains("Error loading jar broken.jar"), LOGGED::toString);
	}

	@Test
	void aFailingListenerKeepsTheWatchGoing() throws Exception {
		FileMonitor monitor = (FileMonitor) Component.getInstance("fileMonitor");
		// This listener throws on every file, so c.jar and d.jar both getting registered
		// afterwards shows the monitor keeps processing after a listener fails.
		IFileListener failing = file -> {
			throw new IllegalStateException("failing listener");
		};
		monitor.addListener(failing);
		await(jar("c.jar", "c"), null);
		await(jar("d.jar", "d"), null);
		// Removed so the throwing listener does not stay attached for the other tests in this
		// class.
		monitor.removeListener(failing);
	}

	private static PluginRegistry registry() {
		return (PluginRegistry) Component.getInstance("pluginRegistry");
	}

	private static File jar(String name, String content) throws IOException {
		File file = new File(plugins, name);
		try (JarOutputStream out = new JarOutputStream(new FileOutputStream(file))) {
			out.putNextEntry(new JarEntry("plugin.txt"));
			out.write(content.getBytes(StandardCharsets.UTF_8));
		}
		return file;
	}

	/**
	 * Waits for the FileMonitor's next runs until the jar's registration is other than the old one.
	 */
	private static PluginRegistry.Plugin await(File jar, IPlugin old) throws InterruptedException {
		// Up to 150 polls 100 ms apart, about 15 seconds, before failing. The identity check means
		// an unchanged registration is not enough when old is given.
		for (int i = 0; i < 150; i++) {
			IPlugin plugin = registry().getPlugins().get(jar.getAbsolutePath());
			if (plugin != null && plugin != old) {
				return (PluginRegistry.Plugin) plugin;
			}
			Thread.sleep(100);
		}
		// fail never returns normally; its generic return type lets it stand as the method's
		// result.
		return fail("not registered: " + jar);
	}

	private static String content(PluginRegistry.Plugin plugin) throws IOException {
		// Reads plugin.txt through the plugin's own class loader, so the text shows which jar
		// version that loader opened.
		return IOUtils.toString(plugin.getClassLoader().getResource("plugin.txt"), StandardCharsets.UTF_8);
	}
}
