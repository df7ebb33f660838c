package ch.admin.smclient.util;

import java.io.File;
import java.io.FileNotFoundException;

public final class MimeTypeUtil {

	private MimeTypeUtil() {
	}

	public static boolean checkFileExtensionAgainstFileContent(File file, String name) throws FileNotFoundException {
		throw new UnsupportedOperationException("issue 8");
	}
}
