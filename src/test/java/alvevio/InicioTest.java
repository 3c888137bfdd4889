package alvevio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.Socket;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import util.CryptoUtil;

/** O início do programa, numa pasta Programs própria e num banco novo. */
class InicioTest {

	/**
	 * No schema in the URL; it is used for CREATE and DROP and for queries that name the schema
	 * themselves.
	 */
	private static final String URL = "jdbc:mysql://127.0.0.1:3306/";

	/**
	 * JUnit creates a new folder for each test and deletes it afterwards.
	 */
	@TempDir
	Path raiz;
	Path programs;
	String banco;

	@BeforeEach
	void criarPasta() throws Exception {
		banco = "alvevio_inicio_" + ThreadLocalRandom.current().nextInt(1_000_000);
		programs = Files.createDirectories(raiz.resolve("Programs"));
		Files.createDirectories(programs.resolve("db"));
		copiar(Paths.get("db/migration"), programs.resolve("db/migration"));
		Files.copy(Paths.get("logback.xml"), programs.resolve("logback.xml"));
		// This works only if the properties contain the exact text "database=alvevio"; otherwise
		// the copy keeps the original database name.
		String props = Files.readString(Paths.get("alvevio.properties")).replace("database=alvevio", "database=" + banco);
		Files.writeString(programs.resolve("alvevio.properties"), props);
		// The database starts empty, and the program's own migration creates the tables.
		executar("CREATE DATABASE " + banco);
	}

	@AfterEach
	void apagarBanco() throws SQLException {
		// IF EXISTS because cryptoImprimeChaveQueConecta has already dropped it.
		executar("DROP DATABASE IF EXISTS " + banco);
	}

	@Test
	void inicioSemArgumentosCriaTabelasAbreServidorEProcessaArquivos() throws Exception {
		// The first start has no computex row, so the licence check logs an error while the
		// migration still creates the tables.
		Process p = iniciar();
		// "OnLine:" in the log marks the end of startup; the test waits up to 60 seconds for it.
		String log = esperar(p, "OnLine:", 60);
		p.destroy();
		// Waits for the first process to exit so it does not overlap the second start.
		p.waitFor(100, TimeUnit.SECONDS);
		assertTrue(log.contains("Erro ao verificar Data Limite"), log);
		// The number of CREATE TABLE IF NOT EXISTS statements in the V1.1 script must equal the
		// number of tables, leaving out Flyway's history table.
		assertEquals(contarCreateTable(), consultarInt("SELECT COUNT(*) FROM information_schema.tables WHERE table_schema='" + banco
				+ "' AND table_name <> 'flyway_schema_history'"));

		// The contract is between 4000 and 4999, so the port checked below is between 54000 and
		// 54999.
		int contrato = 4000 + ThreadLocalRandom.current().nextInt(1000);
		executar("INSERT INTO " + banco + ".computex (numero_contrato) VALUES (" + contrato + ")");
		executar("INSERT INTO " + banco + ".monitmen (pasta_leitura, url_local) VALUES ('" + raiz + "', 'http://127.0.0.1:1/')");
		// The comparison sets ativo to 1 only for the PROCESSAR_SQL row and to 0 for every other
		// row.
		executar("UPDATE " + banco + ".scheduler_config SET ativo = (nome = 'PROCESSAR_SQL')");
		Path sql = Files.createDirectories(raiz.resolve("Data/sql"));
		Files.writeString(sql.resolve("criartabelas_1.sql"), "x");
		p = iniciar();
		try {
			esperar(p, "numero_contrato: " + contrato, 60);
			// The connection succeeds only if something listens on 50000 + contract; otherwise it
			// throws ConnectException.
			new Socket("127.0.0.1", 50000 + contrato).close();
			// Polls up to 60 × 500 ms = 30 seconds until the queue folder is empty.
			for (int i = 0; i < 60 && Files.list(sql).findAny().isPresent(); i++) {
				Thread.sleep(500);
			}
			assertFalse(Files.list(sql).findAny().isPresent(), "o arquivo da fila não foi processado");
		} finally {
			p.destroyForcibly();
		}
	}

	@Test
	void exportarTextoComOutroCharsetDaJvmGravaOAnsiComAcentos() throws Exception {
		// The query and the output path are separated by "},{", and the line is written in
		// ISO-8859-1 with a CRLF ending.
		Path entrada = Files.write(raiz.resolve("texto.sql"),
				("SELECT 'ação'},{" + raiz.resolve("saida.txt") + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
		ProcessBuilder pb = processo(Main.class.getName(), "exportartexto", entrada.toString()).redirectErrorStream(true)
				.redirectOutput(ProcessBuilder.Redirect.DISCARD);
		// Index 1 puts the option right after the java executable, before -cp, so the JVM reads it
		// as a JVM option.
		pb.command().add(1, "-Dfile.encoding=ISO-8859-1");
		pb.start().waitFor(60, TimeUnit.SECONDS);
		// The output gets ".ansi" appended to its name and is read back as windows-1252; after
		// trim the line must be "ação;".
		assertEquals("ação;", Files.readString(raiz.resolve("saida.txt.ansi"), Charset.forName("windows-1252")).trim());
	}

	@Test
	void cryptoImprimeChaveQueConecta() throws Exception {
		PrintStream original = System.out;
		ByteArrayOutputStream saida = new ByteArrayOutputStream();
		// crypto runs inside this JVM, so the key line is captured by swapping System.out.
		System.setOut(new PrintStream(saida, true, StandardCharsets.UTF_8));
		try {
			Main.main(new String[] { "crypto", "alvevio" });
		} finally {
			System.setOut(original);
		}
		Matcher m = Pattern.compile("key=(\\S+)").matcher(saida.toString(StandardCharsets.UTF_8));
		assertTrue(m.find(), saida.toString());
		// Connecting as alvevio with the decrypted text proves the key round-trips to the database
		// password.
		try (Connection c = DriverManager.getConnection(URL + banco, "alvevio", CryptoUtil.decrypt(m.group(1)))) {
			assertTrue(c.isValid(5));
		}
		// Numa instalação nova o banco ainda não conecta: a migração falha no log e a chave sai
		executar("DROP DATABASE " + banco);
		// Runs in a separate process because the database no longer exists.
		Process p = processo(Main.class.getName(), "crypto", "alvevio").redirectErrorStream(true).start();
		// readAllBytes blocks until the child closes its output, which happens when it exits.
		String semBanco = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertTrue(semBanco.contains("Erro ao migrar o banco") && semBanco.contains("key="), semBanco);
	}

	@Test
	void criarTabelasRodaNumBancoVazioENumCheio() throws Exception {
		String primeira = rodar("criartabelas");
		assertEquals(contarCreateTable(), consultarInt("SELECT COUNT(*) FROM information_schema.tables WHERE table_schema='" + banco + "'"));
		String segunda = rodar("criartabelas");
		assertFalse(primeira.contains("Erro ao executar comando SQL"), primeira);
		assertFalse(segunda.contains("Erro ao executar comando SQL"), segunda);
	}

	@Test
	void multiTenancyAbreOBancoDoContrato() throws Exception {
		// Builds "escola" plus the digits of the database name, for example alvevio_inicio_1234
		// gives escola1234, and substring(6) passes "1234".
		String escola = "escola" + banco.replaceAll("\\D", "");
		executar("CREATE DATABASE IF NOT EXISTS " + escola);
		try (Connection c = ConexaoMultiTenancy.getConnection(escola.substring(6))) {
			assertEquals(escola, c.getCatalog());
		} finally {
			executar("DROP DATABASE " + escola);
		}
	}

	/** Roda CriarTabelas sozinho (sem a migração do Main) na pasta Programs do teste. */
	public static void main(String[] args) throws IOException {
		// Lets rodar run CriarTabelas in a child JVM whose working directory is the test's
		// Programs folder.
		new CriarTabelas().criar();
	}

	private String rodar(String comando) throws Exception {
		// The working directory is Programs, so relative paths in the child resolve to the test's
		// copies.
		Process p = processo(InicioTest.class.getName(), comando).redirectErrorStream(true).start();
		String saida = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		// Reading the output to the end first lets the child run without blocking on a full pipe.
		p.waitFor(60, TimeUnit.SECONDS);
		return saida;
	}

	private Process iniciar() throws IOException {
		return processo(Main.class.getName()).redirectErrorStream(true).start();
	}

	private ProcessBuilder processo(String classe, String... args) {
		// Uses the running JVM's java binary and class path, so the child sees the same classes.
		List<String> cmd = new ArrayList<>(List.of(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				"-cp", System.getProperty("java.class.path"), classe));
		cmd.addAll(List.of(args));
		return new ProcessBuilder(cmd).directory(programs.toFile());
	}

	/** Lê a saída do processo até a linha esperada. */
	private static String esperar(Process p, String texto, int segundos) throws Exception {
		// The reader thread and the polling loop share log, so both lock on it.
		StringBuilder log = new StringBuilder();
		Thread leitor = new Thread(() -> {
			try {
				var in = p.getInputStream();
				int c;
				while ((c = in.read()) != -1) {
					synchronized (log) {
						// Each byte becomes one char, which splits multi-byte UTF-8 characters but
						// keeps ASCII markers such as "OnLine:" intact.
						log.append((char) c);
					}
				}
			} catch (IOException e) {
				// processo encerrado
			}
		});
		// A daemon thread, so a read still blocked on the child does not keep the test JVM alive.
		leitor.setDaemon(true);
		leitor.start();
		long fim = System.currentTimeMillis() + segundos * 1000L;
		while (System.currentTimeMillis() < fim) {
			synchronized (log) {
				if (log.indexOf(texto) >= 0) {
					return log.toString();
				}
			}
			Thread.sleep(200);
		}
		// Kills the child before failing so it does not outlive the test.
		p.destroyForcibly();
		throw new AssertionError("Não apareceu '" + texto + "' em:\n" + log);
	}

	private static long contarCreateTable() throws IOException {
		// Counts the literal text in the migration script, as the number of tables the program
		// should create.
		return Pattern.compile("CREATE TABLE IF NOT EXISTS").matcher(
				Files.readString(Paths.get("db/migration/V1.1__Criar_Tabelas.sql"))).results().count();
	}

	private static void copiar(Path de, Path para) throws IOException {
		Files.createDirectories(para);
		// Copies only the top-level entries of the folder.
		for (File f : de.toFile().listFiles()) {
			Files.copy(f.toPath(), para.resolve(f.getName()));
		}
	}

	private static Connection conectar() throws SQLException {
		return DriverManager.getConnection(URL, "alvevio", "alvevio");
	}

	private static void executar(String sql) throws SQLException {
		try (Connection c = conectar(); Statement s = c.createStatement()) {
			s.execute(sql);
		}
	}

	private static long consultarInt(String sql) throws SQLException {
		try (Connection c = conectar(); Statement s = c.createStatement(); ResultSet rs = s.executeQuery(sql)) {
			// COUNT always returns one row, so the cursor is simply moved to it.
			rs.next();
			return rs.getLong(1);
		}
	}
}
