/*
 * Listens on the loopback address and runs each non-blank text line a client sends as one command
 * on a shared SincronizaThread, answering with a single line. A line can be a bare command,
 * executaQuery followed by its argument, or a command followed by a file path. In the last case
 * the file is renamed with a random suffix before it runs. The accept loop and each connection run
 * on daemon threads, so start returns at once. Failures come back as "ERRO: ..." lines, and the
 * connection stays open for more commands.
 */
package remoteExecutor;

import alvevio.SincronizaThread;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ThreadLocalRandom;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Executor remoto para quem roda nesta máquina: cada linha "<comando> [<arquivo>]" roda como a
 * linha de comando do Main e recebe uma linha de resposta, OK ou o erro.
 */
public class Server {
	private static final Logger logger = LoggerFactory.getLogger(Server.class);

	private final int porta;
	/**
	 * One instance is shared by every connection thread, so clients connected at the same time
	 * call run on the same object.
	 */
	private final SincronizaThread sincronizar = new SincronizaThread();

	public Server(int porta) {
		this.porta = porta;
	}

	/** Abre a porta e volta logo; as threads são daemon para não prender a linha de comando. */
	public void start() throws IOException {
		// Backlog of 50 pending connections, bound to the loopback address, so only processes on
		// this machine can connect.
		ServerSocket servidor = new ServerSocket(porta, 50, InetAddress.getLoopbackAddress());
		logger.info("Executor remoto ouvindo na porta {}", porta);
		Thread.ofPlatform().daemon().name("remoteExecutor-" + porta).start(() -> {
			// Accept errors are logged and the loop keeps going for as long as the server socket
			// is open.
			while (!servidor.isClosed()) {
				try {
					Socket cliente = servidor.accept();
					Thread.ofPlatform().daemon().start(() -> atender(cliente));
				} catch (IOException e) {
					logger.error("Erro no executor remoto: {}", e.getMessage());
				}
			}
		});
	}

	private void atender(Socket cliente) {
		// The writer, the reader and the socket are closed in reverse order once the client closes
		// its side (readLine returns null) or an I/O error occurs.
		try (cliente;
				BufferedReader leitor = new BufferedReader(
						new InputStreamReader(cliente.getInputStream(), StandardCharsets.ISO_8859_1));
				PrintWriter escritor = new PrintWriter(
						new OutputStreamWriter(cliente.getOutputStream(), StandardCharsets.ISO_8859_1), true)) {
			String linha;
			while ((linha = leitor.readLine()) != null) {
				// Blank lines get no answer, so the client should send only lines it expects a
				// reply to.
				if (!linha.isBlank()) {
					escritor.println(executar(linha.trim()));
				}
			}
		} catch (IOException e) {
			logger.error("Erro na conexão do executor remoto: {}", e.getMessage());
		}
	}

	private String executar(String linha) {
		logger.info("Comando remoto: {}", linha);
		// A limit of 2 keeps spaces in the argument: "x C:\a b.sql" gives ["x", "C:\a b.sql"].
		String[] partes = linha.split("\\s+", 2);
		try {
			boolean conhecido;
			// A bare command runs with an empty file argument.
			if (partes.length == 1) {
				conhecido = sincronizar.run("", partes[0], "", "");
			} else if (partes[0].equals("executaQuery")) {
				conhecido = sincronizar.run(partes[1], partes[0], "", "");
			} else {
				// Como no Main: "x.sql" vira "x.sql_<n>" antes de rodar
				File file = new File(partes[1]);
				// A missing file is reported without calling run.
				if (!file.exists()) {
					return "ERRO: arquivo não encontrado: " + partes[1];
				}
				// replace changes every ".sql" in the path, so "fila\x.sql" becomes
				// "fila\x.sql_1234" with a number from 0 to 49999. A path without ".sql" keeps its
				// name.
				File fileRename = new File(file.getPath().replace(".sql", ".sql_" + ThreadLocalRandom.current().nextInt(50000)));
				file.renameTo(fileRename);
				conhecido = sincronizar.run(fileRename.getPath(), partes[0], "", "");
			}
			// run returns false for a name it does not recognise, and that becomes the
			// unknown-command reply.
			return conhecido ? "OK" : "ERRO: comando desconhecido: " + partes[0];
		} catch (Exception e) {
			logger.error("Erro no comando remoto {}: ", linha, e);
			return "ERRO: " + e.getMessage();
		}
	}
}
