/*
 * Starts the remote executor on a free local port and checks the line protocol. "imagens <list
 * file>" must answer OK only once the BMP exists, and an unknown command must answer with an error
 * line naming it.
 */
package remoteExecutor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** O executor remoto: uma linha por comando, uma linha de resposta. */
class ServerTest {

	@Test
	void linhaRodaOComandoEComandoDesconhecidoRespondeErro(@TempDir Path pasta) throws Exception {
		ImageIO.write(new BufferedImage(300, 400, BufferedImage.TYPE_INT_RGB), "jpg", pasta.resolve("aluno.jpg").toFile());
		Path lista = Files.writeString(pasta.resolve("imagens_1.sql"), pasta.toString());
		int porta;
		// Binding to port 0 and closing again yields a port that was free just before Server binds
		// it.
		try (ServerSocket s = new ServerSocket(0)) {
			porta = s.getLocalPort();
		}
		new Server(porta).start();
		try (Socket socket = new Socket("127.0.0.1", porta);
				PrintWriter saida = new PrintWriter(socket.getOutputStream(), true);
				BufferedReader entrada = new BufferedReader(new InputStreamReader(socket.getInputStream()))) {
			// The PrintWriter flushes on println, so the command reaches the server before
			// readLine blocks waiting for the reply.
			saida.println("imagens " + lista);
			assertEquals("OK", entrada.readLine());
			// The BMP is checked right after OK, so the reply must come only after the conversion
			// has finished.
			assertTrue(Files.exists(pasta.resolve("aluno.bmp")));
			saida.println("naoexiste");
			// The server keeps reading on the same connection after a command succeeds, and
			// reports the unknown word itself.
			assertEquals("ERRO: comando desconhecido: naoexiste", entrada.readLine());
		}
	}
}
