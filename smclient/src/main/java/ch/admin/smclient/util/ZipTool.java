/*
 * Creates temporary directories and packs files into zips or unpacks them. Extraction confines
 * every entry to the target directory. When creating a zip, entries are named relative to a base
 * path with '/' separators.
 */
package ch.admin.smclient.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

public final class ZipTool {

	private ZipTool() {
	}

	public static File createTempDir(String prefix) throws IOException {
		return Files.createTempDirectory(prefix).toFile();
	}

	/**
	 * Extracts every entry of the zip below dir; an entry that would land outside dir is refused.
	 */
	public static void extractZip(File zip, File dir) throws IOException {
		// The trailing separator stops a sibling such as /tmp/out2 from passing as inside
		// /tmp/out.
		String base = dir.getCanonicalPath() + File.separator;
		try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
			for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
				File file = new File(dir, entry.getName());
				// The canonical path resolves "..", so an entry such as ../x that leaves dir
				// throws before anything is written.
				if (!file.getCanonicalPath().startsWith(base)) {
					throw new IOException("Invalid zip entry: " + entry.getName());
				}
				if (entry.isDirectory()) {
					FileUtils.forceMkdir(file);
				} else {
					FileUtils.forceMkdirParent(file);
					try (OutputStream out = new FileOutputStream(file)) {
						// This copies only the current entry, because ZipInputStream reports end
						// of stream at the entry's end.
						IOUtils.copy(in, out);
					}
				}
			}
		}
	}

	/**
	 * Zips the files; each entry is named by its path relative to basePath.
	 */
	public static void createZipFile(File zip, List<File> files, String basePath) throws IOException {
		String base = new File(basePath).getAbsolutePath() + File.separator;
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			for (File file : files) {
				// A file outside basePath is stored under its bare name.
				String name = file.getAbsolutePath().startsWith(base) ? file.getAbsolutePath().substring(base.length()) : file.getName();
				// The zip format uses '/' as its separator, whatever the platform's separator is.
				out.putNextEntry(new ZipEntry(name.replace(File.separatorChar, '/')));
				try (InputStream in = new FileInputStream(file)) {
					IOUtils.copy(in, out);
				}
				out.closeEntry();
			}
		}
	}
}
