package util;

import java.io.IOException;

/** SKELETON: to be written (issue 4). */
public class FileToBase64Converter {

	public static String convertFileToBase64(String path) {
		throw new UnsupportedOperationException("SKELETON");
	}

	public static String convertFileToBase64WithPrefix(String path) throws IOException {
		throw new UnsupportedOperationException("SKELETON");
	}
}
