package ch.admin.smclient;

import ch.admin.smclient.service.DirectoryRepository;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.apache.commons.io.FileUtils;

/**
 * A copy of the sample home in a new temporary folder, which the program then uses.
 */
public final class TestHome {

	public static final String SEDEX_ID = "T1-000001-1";

	private TestHome() {
	}

	public static File create() throws IOException {
		File home = Files.createTempDirectory("smclient-home").toFile();
		FileUtils.copyDirectory(new File("../sample-home"), home);
		System.setProperty(DirectoryRepository.HOME_PROPERTY, home.getPath());
		return home;
	}
}
