package ch.admin.smclient;

import ch.admin.smclient.service.DirectoryRepository;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.nio.file.Files;

import org.apache.commons.io.FileUtils;

/**
 * A copy of the sample home's config folders in a new temporary folder, which the program then
 * uses.
 */
public final class TestHome {

	public static final String SEDEX_ID = "T1-000001-1";

	private TestHome() {
	}

	public static File create() throws IOException {
		File home = Files.createTempDirectory("smclient-home").toFile();
		for (File mandant : new File("../sample-home").listFiles(new FileFilter() {
			public boolean accept(File dir) {
				return new File(dir, "config").isDirectory();
			}
		})) {
			FileUtils.copyDirectory(new File(mandant, "config"), new File(home, mandant.getName() + "/config"));
		}
		System.setProperty(DirectoryRepository.HOME_PROPERTY, home.getPath());
		return home;
	}
}
