package util;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;

/** Conteúdo de um arquivo em Base64. */
public class FileToBase64Converter {

	public static String convertFileToBase64(String path) throws IOException {
		return Base64.getEncoder().encodeToString(Files.readAllBytes(Path.of(path)));
	}

	/** Como data URI: "data:image/png;base64,...". Um tipo que não se reconhece lança IllegalArgumentException. */
	public static String convertFileToBase64WithPrefix(String path) throws IOException {
		String tipo = Files.probeContentType(Path.of(path));
		if (tipo == null) {
			throw new IllegalArgumentException("Tipo de arquivo desconhecido: " + path);
		}
		return "data:" + tipo + ";base64," + convertFileToBase64(path);
	}
}
