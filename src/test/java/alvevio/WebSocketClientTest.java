/*
 * Starts a Python process from stubs/central-ws/central.py serving a WebSocket port and an HTTP
 * control port, and connects WebSocketClient to it with an internal address on a port nobody
 * listens on and an external address on the WebSocket port. The control port drives the process:
 * /recebidas returns what it got from the client, and /enviar pushes a command addressed to a
 * contract code. Every test gets three fresh ports and a new process, and afterwards closes the
 * client and stops the process. get returns null on any failure, which lets polling treat a
 * process that is not up yet as not ready.
 */
package alvevio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;
import java.util.stream.IntStream;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.LoggerFactory;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;

/**
 * O WebSocketClient contra o substituto do servidor central (stubs/central-ws), numa porta própria:
 * o endereço interno não responde, então ele conecta pelo externo.
 */
class WebSocketClientTest {

	/**
	 * The client connects as contract 7, which the process reports as the path /alvevio007.
	 */
	private static final int CONTRATO = 7;
	private final HttpClient http = HttpClient.newHttpClient();
	private final WebSocketClient cliente = new WebSocketClient();
	/**
	 * Nothing listens on portaInterna, so the internal address fails and the client falls back to
	 * the external one.
	 */
	private int portaWs, portaControle, portaInterna;
	private Process central;

	@BeforeEach
	void conectar() throws Exception {
		portaWs = portaLivre();
		portaControle = portaLivre();
		portaInterna = portaLivre();
		// The process must be answering before the client connects, or the first connection
		// attempt would fail.
		iniciarCentral();
		cliente.iniciarWebSocket(CONTRATO, "ws://127.0.0.1:" + portaInterna + "/", "ws://127.0.0.1:" + portaWs + "/");
	}

	@AfterEach
	void encerrar() throws Exception {
		cliente.fecharWebSocket(CONTRATO);
		pararCentral();
	}

	@Test
	void conectaPeloExternoDizOlaEReconectaQuandoOServidorVolta() throws Exception {
		assertTrue(recebidas().startsWith("conectado: /alvevio007\n"), recebidas());
		assertTrue(recebidas().contains("Aplicação conectada ao WebSocket!"), recebidas());
		pararCentral();
		iniciarCentral();
		esperar(() -> recebidas().contains("conectado: /alvevio007"), 40);
		// A tarefa de minuto do Main reconecta antes da nova tentativa agendada: fica uma conexão só
		pararCentral();
		iniciarCentral();
		// A fresh free port as internal address makes this call fall back to the external address
		// again.
		cliente.iniciarWebSocket(CONTRATO, "ws://127.0.0.1:" + portaLivre() + "/", "ws://127.0.0.1:" + portaWs + "/");
		// The fixed wait lets any pending reconnect attempt run before connections are counted.
		Thread.sleep(12_000);
		assertEquals("1", enviar(CONTRATO + 1, "enviarEmail", ""));
	}

	@Test
	void caindoOEnderecoDaConexaoReconectaPeloOutro() throws Exception {
		// O externo, em uso, cai e o interno passa a responder
		pararCentral();
		// The process restarts on the internal port, so the address the client was using no longer
		// answers.
		portaWs = portaInterna;
		iniciarCentral();
		esperar(() -> recebidas().contains("conectado: /alvevio007"), 40);
	}

	@Test
	void comandosDoServidorRodamSeusJobsEOutroContratoEIgnorado() throws Exception {
		// url_local is saved to be restored, then pointed at the control port for the jobs these
		// commands run.
		String urlLocal = ContextoGlobal.getgMonitmen_url_local();
		ContextoGlobal.setgMonitmen_url_local("http://127.0.0.1:" + portaControle);
		Logger raiz = (Logger) LoggerFactory.getLogger(org.slf4j.Logger.ROOT_LOGGER_NAME);
		ListAppender<ILoggingEvent> log = new ListAppender<>();
		log.start();
		raiz.addAppender(log);
		try {
			// Addressed to contract 8, so it must not run; the assertion below expects exactly one
			// EnviarEmail log line.
			enviar(CONTRATO + 1, "enviarEmail", "");
			enviar(CONTRATO, "atualizarAgendamento", "");
			enviar(CONTRATO, "enviarNotes", "");
			// Uma mensagem longa chega ao cliente em partes
			enviar(CONTRATO, "enviarEmail", "x".repeat(40_000));
			esperar(() -> contar(log, "[EnviarEmail]") > 0, 20);
			assertEquals(1, contar(log, "[EnviarEmail]"));
			assertTrue(contar(log, "Iniciando atualização de horários") > 0);
			assertTrue(contar(log, "Notificações enviadas") > 0);
		} finally {
			raiz.detachAppender(log);
			ContextoGlobal.setgMonitmen_url_local(urlLocal);
		}
	}

	@Test
	void fotos3x4GravamOBmpERespondemAoServidor(@TempDir Path pasta) throws Exception {
		WebSocketClientHolder.setInstance(cliente);
		try {
			// Doze ao mesmo tempo: cada resposta chega ao servidor
			for (int i = 0; i < 12; i++) {
				ImageIO.write(new BufferedImage(30, 40, BufferedImage.TYPE_INT_RGB), "jpg", pasta.resolve("aluno" + i + ".jpg").toFile());
			}
			IntStream.range(0, 12).parallel().forEach(i -> enviar(CONTRATO, "3x4", pasta.resolve("aluno" + i + ".jpg").toString()));
			// Twelve "resultado":"OK" answers split the text into 13 pieces; the -1 limit keeps a
			// trailing empty piece.
			esperar(() -> recebidas().split("\"resultado\":\"OK\"", -1).length == 13, 30);
		} finally {
			WebSocketClientHolder.setInstance(null);
		}
		// The 30 by 40 JPEG must come back as a BMP 159 pixels wide.
		assertEquals(159, ImageIO.read(pasta.resolve("aluno0.bmp").toFile()).getWidth());
	}

	private void iniciarCentral() throws Exception {
		central = new ProcessBuilder("python3", System.getProperty("basedir") + "/stubs/central-ws/central.py",
				"" + portaWs, "" + portaControle).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		esperar(() -> recebidas() != null, 20);
	}

	private void pararCentral() throws InterruptedException {
		central.destroy();
		central.waitFor();
	}

	private String enviar(int codigo, String comando, String mensagem) {
		// Only the message is URL-encoded; codigo and comando go into the query as they are.
		return get("/enviar?codigo=" + codigo + "&comando=" + comando + "&mensagem=" + URLEncoder.encode(mensagem, StandardCharsets.UTF_8));
	}

	private String recebidas() {
		return get("/recebidas");
	}

	private String get(String caminho) {
		try {
			return http.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + portaControle + caminho)).build(),
					HttpResponse.BodyHandlers.ofString()).body();
		} catch (Exception e) {
			return null;
		}
	}

	private static long contar(ListAppender<ILoggingEvent> log, String texto) {
		// Logback appends while holding the appender's lock, so locking it here keeps its list
		// from changing during the count.
		synchronized (log) {
			return log.list.stream().filter(e -> e.getFormattedMessage().contains(texto)).count();
		}
	}

	private static void esperar(BooleanSupplier condicao, int segundos) throws InterruptedException {
		// Checks every 200 ms, five times per second, and asserts once more at the end.
		for (int i = 0; i < segundos * 5 && !condicao.getAsBoolean(); i++) {
			Thread.sleep(200);
		}
		assertTrue(condicao.getAsBoolean(), "tempo esgotado");
	}

	private static int portaLivre() throws Exception {
		// Port 0 makes the system pick a free port, and the socket is closed before the port is
		// returned.
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}
}
