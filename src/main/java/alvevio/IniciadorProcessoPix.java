/*
 * Starts pix.jar in the background through cmd, so it works only where cmd exists. Both methods
 * return right after launching and never wait for or read from the child process.
 */
package alvevio;

import java.io.IOException;

import org.slf4j.LoggerFactory;

public class IniciadorProcessoPix {
	
	private static final org.slf4j.Logger logger = LoggerFactory.getLogger(IniciadorProcessoPix.class);
	
	/**
	 * Inicia o Pix.jar.
	 */
	public static void startPixJar() {
		try {
			logger.info("Iniciando Pix.jar");
			// ProcessBuilder does no redirection itself; ">>" and pixws.log reach cmd as plain
			// arguments for it to interpret.
			ProcessBuilder processBuilder =
			        new ProcessBuilder("cmd", "/c", "start", "/B", "java", "-jar", "pix.jar", ">>", "pixws.log");
			processBuilder.redirectErrorStream(true);
			processBuilder.start();
			logger.info("Pix.jar iniciado com sucesso.");
		} catch (IOException e) {
			logger.error("Erro ao iniciar Pix.jar: ", e);
		}
	}
	
	/**
	 * Inicia o Pix.jar, anexando a saída ao arquivo pixws.log, sem unir o fluxo de erro.
	 */
	public static void startPixJarOld() {
		try {
			logger.info("Iniciando Pix.jar");
			new ProcessBuilder("cmd", "/c", "start", "/B", "java", "-jar", "pix.jar", ">>", "pixws.log").start();
			logger.info("Finalizando Pix.jar");
		} catch (IOException e) {
			logger.error("Erro ao iniciar Pix.jar: ", e);
		}
	}
}
