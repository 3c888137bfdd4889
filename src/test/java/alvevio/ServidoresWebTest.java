package alvevio;

import static alvevio.BancoTeste.consultar;
import static alvevio.BancoTeste.executar;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.quartz.JobKey;
import org.quartz.impl.StdSchedulerFactory;

import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;

import util.HttpUtil;

/** Os comandos que falam com o sistema web, o servidor de contratos e a Actuar (stubs/servidores-web). */
class ServidoresWebTest {

	private static final String SISTEMA = "http://127.0.0.1:18480";
	private static final String URL_LOCAL = SISTEMA + "/escola";
	private static int contrato;
	private static String urlInterno;
	private static String urlExterno;
	private static String monitmenNova;

	@TempDir
	Path pasta;
	/**
	 * An instance field, so each test gets its own value between 90000 and 99998.
	 */
	final int m = 90000 + ThreadLocalRandom.current().nextInt(9999);

	/** Como o Main ao iniciar: computex e monitmen (inseridos se faltarem) e o ContextoGlobal. */
	@BeforeAll
	static void prepararBanco() throws Exception {
		// Contract 499 is inserted only when computex is empty; otherwise the existing contract is
		// used.
		if (consultar("SELECT numero_contrato FROM computex LIMIT 1") == null) {
			executar("INSERT INTO computex (numero_contrato) VALUES (499)");
		}
		contrato = Integer.parseInt(consultar("SELECT numero_contrato FROM computex LIMIT 1"));
		urlInterno = SISTEMA + "/escola" + contrato;
		urlExterno = "http://localhost:18480/escola" + contrato;
		if (consultar("SELECT id FROM monitmen LIMIT 1") == null) {
			executar("INSERT INTO monitmen (pasta_leitura) VALUES (NULL)");
			// Recorded only when the row was inserted here, so limparBanco leaves existing rows
			// alone.
			monitmenNova = consultar("SELECT MAX(id) FROM monitmen");
		}
		// There is no WHERE clause, so every monitmen row gets these URLs.
		executar("UPDATE monitmen SET url_local = ?, url_interno = ?, url_externo = ?", URL_LOCAL, urlInterno, urlExterno);
		ContextoGlobal.setgContrato(contrato);
		ContextoGlobal.setgMonitmen_url_local(URL_LOCAL);
		ContextoGlobal.setgMonitmen_url_interno(urlInterno);
		ContextoGlobal.setgMonitmen_url_externo(urlExterno);
	}

	@AfterAll
	static void limparBanco() throws Exception {
		if (monitmenNova != null) {
			executar("DELETE FROM monitmen WHERE id = ?", monitmenNova);
		}
	}

	@Test
	void openpdfBaixaOPdfQueOSistemaWebIndica() throws Exception {
		// Subtracting 1000 ms allows for file times stored with one-second precision.
		long inicio = System.currentTimeMillis() - 1000;
		for (String p3 : new String[] { "1", "0" }) {
			new SincronizaThread().run(arquivo("/boletimController.php?action=gerarPdf&matricula=" + m), "openpdf", p3, "");
		}
		// Expects one PDF for each p3 value, each containing the matricula.
		assertEquals(2, textosDosPdfs("OpenPdf_", inicio, "matricula=" + m));
	}

	@Test
	void diarioclasseBaixaOPdfDoDiario() throws Exception {
		long inicio = System.currentTimeMillis() - 1000;
		// A semicolon-separated line whose first field is the matricula.
		new SincronizaThread().run(arquivo(m + ";1;2025;1;1;2;1;1;M;A;1;2;A;N"), "diarioclasse", "", "");
		assertEquals(1, textosDosPdfs("diario_", inicio, "matricula=" + m));
	}

	@Test
	void urlsGravaEinternetEAtualizaMonitmen() throws Exception {
		executar("UPDATE monitmen SET url_interno = 'antigo', url_externo = 'antigo'");
		// The folder is passed with a trailing separator.
		comPasta(pasta + File.separator, () -> new SincronizaThread().run("", "urls", "", ""));
		// The file name uses a fixed 499, so this expects prepararBanco to have found or inserted
		// contract 499.
		assertEquals(List.of("0", "0", "ATUALIZA_IP", urlInterno, urlExterno), Files.readAllLines(pasta.resolve("einternet.499")));
		assertEquals(urlInterno + " " + urlExterno, consultar("SELECT CONCAT(url_interno, ' ', url_externo) FROM monitmen LIMIT 1"));
	}

	@Test
	void enviarEmailChamaOSistemaWeb() throws Exception {
		// The stub's log accumulates across tests, so the count is compared before and after.
		int antes = chamadas("/escola/emailController.php?action=enviarEmails");
		new SincronizaThread().run("", "enviarEmail", "", "");
		assertEquals(antes + 1, chamadas("/escola/emailController.php?action=enviarEmails"));
	}

	@Test
	void verificacaoPixDeHoraEmHoraChamaOSistemaWeb() throws Exception {
		int antes = chamadas("/escola/pixController.php?action=verificarCobrancas");
		// Como a tarefa VERIFICAR_PIX do Main
		try (var verificar = new VerificarPixCobranca()) {
			verificar.enviar(URL_LOCAL);
		}
		assertEquals(antes + 1, chamadas("/escola/pixController.php?action=verificarCobrancas"));
	}

	@Test
	void horarioDaAgendaChamaOSistemaWeb() throws Exception {
		// For m = 90125, 90125 % 24 = 5 and 90125 % 60 = 5, which gives "05:05".
		String hora = String.format("%02d:%02d", m % 24, m % 60);
		executar("INSERT INTO agenda (data, status, ordem_envio, liberada) VALUES (?, 1, 0, 1)", "2000-01-01 " + hora + ":00");
		try {
			new SincronizaThread().run("", "atualizarAgendamento", "", "");
			// Fires the job for that time at once instead of waiting for the clock.
			StdSchedulerFactory.getDefaultScheduler().triggerJob(JobKey.jobKey("job_" + hora, "NotificacaoGroup"));
			// Polls up to 50 × 200 ms = 10 seconds.
			for (int i = 0; i < 50 && chamadas("agendaController.php?action=enviarNotificacoes&hora=" + hora) == 0; i++) {
				Thread.sleep(200);
			}
			assertEquals(1, chamadas("/escola/agendaController.php?action=enviarNotificacoes&hora=" + hora));
		} finally {
			executar("DELETE FROM agenda WHERE data = ?", "2000-01-01 " + hora + ":00");
		}
	}

	@Test
	void notificacaoEnviarNotesELimparTokensRemovemOsTokens404() throws Exception {
		// The second token ends in "-REMOVIDO"; the expected responses show the stub answering 404
		// for it.
		executar("INSERT INTO tokens (matricula, token, token_ativo, dono_do_token, sis_operacional) VALUES (?, ?, 1, 'A', 'android'), (?, ?, 1, 'A', 'ios')",
				m, "tok" + m, m, "tok" + m + "-REMOVIDO");
		try {
			new SincronizaThread().run(arquivo(m + "},{A},{Aviso de teste},{"), "notificacao", "", "");
			// One note per token, with response still NULL before sending.
			assertEquals("2", consultar("SELECT COUNT(*) FROM notes WHERE matricula = ? AND response IS NULL", m));
			new SincronizaThread().run("", "enviarNotes", "", "");
			// "tok<m>" sorts before "tok<m>-REMOVIDO", so the responses come out as "200,404".
			assertEquals("200,404", consultar("SELECT GROUP_CONCAT(response ORDER BY token) FROM notes WHERE matricula = ?", m));
			new SincronizaThread().run("", "limpartokens", "", "");
			// limpartokens removes the token that got 404 and its note, leaving only the one that
			// got 200.
			assertEquals("tok" + m, consultar("SELECT GROUP_CONCAT(token) FROM tokens WHERE matricula = ?", m));
			assertEquals("200", consultar("SELECT GROUP_CONCAT(response) FROM notes WHERE matricula = ?", m));
		} finally {
			executar("DELETE FROM tokens WHERE matricula = ?", m);
			executar("DELETE FROM notes WHERE matricula = ?", m);
		}
	}

	@Test
	void parcelasVencidasGeramNotasParaOsTokens() throws Exception {
		executar("INSERT INTO tokens (matricula, token, token_ativo, dono_do_token) VALUES (?, ?, 1, 'P')", m, "tok" + m);
		// Due two days ago with situacao 'N', which produces the "Há 2 dia(s)" text checked below.
		executar("INSERT INTO eventfin (matricula, data_vencimento, valor_situacao, situacao) VALUES (?, CURDATE() - INTERVAL 2 DAY, 150, 'N')", m);
		try {
			// Como a tarefa NOTIFICAR_PARCELAS_VENCIDAS do Main
			new NotificacaoParcelasVencidas().processar(3, "PMR");
			String nota = consultar("SELECT CONCAT(token, ' ', message) FROM notes WHERE matricula = ?", m);
			assertTrue(nota.startsWith("tok" + m + " Parcela(s) vencida(s) em") && nota.endsWith("Há 2 dia(s) em atraso."), nota);
		} finally {
			executar("DELETE FROM tokens WHERE matricula = ?", m);
			executar("DELETE FROM eventfin WHERE matricula = ?", m);
			executar("DELETE FROM notes WHERE matricula = ?", m);
		}
	}

	@Test
	void comunicadosGuardaAImagemComoDataUri() throws Exception {
		Path imagem = pasta.resolve("aviso.png");
		// A 2×2 PNG written with ImageIO, so the type probe recognises it as image/png.
		ImageIO.write(new BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB), "png", imagem.toFile());
		try {
			// The fields, separated by "},{", are title, text, 0, image path and m, which is
			// stored as id_resprec.
			new SincronizaThread().run(arquivo("Aviso},{Texto},{0},{" + imagem + "},{" + m), "comunicados", "", "");
			assertEquals("data:image/png;base64," + Base64.getEncoder().encodeToString(Files.readAllBytes(imagem)),
					consultar("SELECT imagem FROM comunicados WHERE id_resprec = ?", m));
		} finally {
			executar("DELETE FROM comunicados WHERE id_resprec = ?", m);
		}
	}

	@Test
	void edizCadastraAtualizaMatriculaEnviaFotoEInativaNaActuar() throws Exception {
		String mascara = "T" + m;
		Path foto = Files.createDirectories(pasta.resolve("IMAGENS/FOTOS")).resolve(m + ".jpg");
		// The bytes 1, 2, 3 encode to "AQID" in Base64, and the parent's 4, 5, 6 below encode to
		// "BAUG".
		Files.write(foto, new byte[] { 1, 2, 3 });
		executar("INSERT INTO alunos (matricula, nome) VALUES (?, 'Aluno Teste')", m);
		executar("INSERT INTO masacess (matricula, mascara, afinidade, data_validade) VALUES (?, ?, 0, CURDATE() + INTERVAL 30 DAY)", m, mascara);
		executar("INSERT INTO matrics (matricula, codigo_escola, ano, grau_serie, turno, turma) VALUES (?, ?, 2025, 1, 'M', 1)", m, m);
		executar("INSERT INTO ediz_turmas (codigo_escola, ano, grau_serie, turno, turma, schoolclassid) VALUES (?, 2025, 1, 'M', '1', ?)", m, "turma" + m);
		executar("INSERT INTO confapps (nome, senha) VALUES ('EDIZ', ?)", "chave" + m);
		// O pai (afinidade 1) com máscara, nome e foto próprios
		Files.write(foto.resolveSibling("P" + m + ".jpg"), new byte[] { 4, 5, 6 });
		executar("INSERT INTO masacess (matricula, mascara, afinidade, nome, data_validade) VALUES (?, ?, 1, 'Paulo Souza', CURDATE() + INTERVAL 30 DAY)", m, "P" + m);
		// Keeps the generated id so the finally block can delete this row.
		long pai = executar("INSERT INTO afinidad (afinidade, descricao) VALUES (1, 'Pai')");
		try {
			// While these steps run, pasta_leitura points at a TRANSF subfolder of the test
			// folder.
			comPasta(pasta + File.separator + "TRANSF" + File.separator, () -> {
				new SincronizaThread().run("", "ediz", "", "");
				JSONObject pessoa = pessoaNaActuar(mascara);
				assertEquals("Aluno Teste", pessoa.getString("firstName"));
				assertEquals("turma" + m, pessoa.getJSONArray("schoolClasses").getString(0));
				assertEquals("AQID", pessoa.getString("photo"));
				// sincronizado becomes 1 after the first sync.
				assertEquals("1", consultar("SELECT sincronizado FROM ediz WHERE mascara = ?", mascara));
				JSONObject parente = pessoaNaActuar("P" + m);
				assertEquals("Paulo Souza", parente.getString("firstName"));
				assertEquals("BAUG", parente.getString("photo"));
				// The parent is sent with an empty class list.
				assertTrue(parente.getJSONArray("schoolClasses").isEmpty());

				executar("UPDATE alunos SET nome = 'Aluno Renomeado' WHERE matricula = ?", m);
				new SincronizaThread().run("", "ediz", "", "");
				assertEquals("Aluno Renomeado", pessoaNaActuar(mascara).getString("firstName"));
				// fiscalIdentity carries the matricula as a string.
				assertEquals("" + m, pessoaNaActuar(mascara).getString("fiscalIdentity"));

				// An expired validity makes the next sync inactivate the person and set
				// sincronizado to 3.
				executar("UPDATE masacess SET data_validade = CURDATE() - INTERVAL 1 DAY WHERE matricula = ?", m);
				new SincronizaThread().run("", "ediz", "", "");
				assertFalse(pessoaNaActuar(mascara).getBoolean("active"));
				assertEquals("3", consultar("SELECT sincronizado FROM ediz WHERE mascara = ?", mascara));
			});
		} finally {
			for (String tabela : new String[] { "alunos", "masacess", "matrics", "ediz" }) {
				executar("DELETE FROM " + tabela + " WHERE matricula = ?", m);
			}
			executar("DELETE FROM ediz_turmas WHERE codigo_escola = ?", m);
			executar("DELETE FROM afinidad WHERE id = ?", pai);
			executar("DELETE FROM confapps WHERE nome = 'EDIZ' AND senha = ?", "chave" + m);
		}
	}

	private static JSONObject pessoaNaActuar(String mascara) throws Exception {
		// Sends the fixed key "chave" in Authorization.
		return new JSONObject(HttpUtil.executeGet("TESTE", "https://api.actuar.com/Person/Get?externalIntegrationId=" + mascara, "chave"));
	}

	/** Conta os PDFs baixados desde o início com o texto, e os apaga. */
	private static int textosDosPdfs(String prefixo, long inicio, String texto) throws Exception {
		int achados = 0;
		// Scans the system temp folder for names with the prefix and a ".pdf" ending.
		for (File f : new File(System.getProperty("java.io.tmpdir")).listFiles((d, n) -> n.startsWith(prefixo) && n.endsWith(".pdf"))) {
			// Matches are deleted so later runs do not count them again.
			if (f.lastModified() >= inicio && PdfTextExtractor.getTextFromPage(new PdfReader(f.getPath()), 1).contains(texto)) {
				achados++;
				f.delete();
			}
		}
		return achados;
	}

	/** Pedidos que o sistema web recebeu com o texto. */
	private static int chamadas(String texto) throws Exception {
		String todas = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(SISTEMA + "/_chamadas")).build(),
				HttpResponse.BodyHandlers.ofString()).body();
		// The stub reports one line per request, so this counts matching requests.
		return (int) todas.lines().filter(l -> l.contains(texto)).count();
	}

	/**
	 * Unlike Runnable, this lets the steps throw checked exceptions.
	 */
	interface Passo {
		void rodar() throws Exception;
	}

	/** Roda com monitmen.pasta_leitura trocada e a devolve no fim. */
	private static void comPasta(String pastaLeitura, Passo passo) throws Exception {
		// Saves the first row's value and restores it even when a step fails; the UPDATE has no
		// WHERE clause, so it affects every row.
		String antiga = consultar("SELECT pasta_leitura FROM monitmen LIMIT 1");
		executar("UPDATE monitmen SET pasta_leitura = ?", pastaLeitura);
		try {
			passo.rodar();
		} finally {
			executar("UPDATE monitmen SET pasta_leitura = ?", antiga);
		}
	}

	private String arquivo(String linha) throws Exception {
		// Command lines are written in ISO-8859-1 with a CRLF ending, in the test folder, with a
		// "cmd" prefix and a ".sql" suffix.
		return Files.writeString(Files.createTempFile(pasta, "cmd", ".sql"), linha + "\r\n", java.nio.charset.StandardCharsets.ISO_8859_1).toString();
	}
}
