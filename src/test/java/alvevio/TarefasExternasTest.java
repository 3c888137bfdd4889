/*
 * Runs SincronizaThread commands whose effects show outside the import tables: external programs
 * started, queued records exported to files, QR payloads stored and written to the read folder,
 * query results exported, and listed files saved to the database. Some programs are seen only
 * through log files they write in the working directory, which esperar polls every 200 ms for up
 * to 20 seconds. Keys and file names derive from one random N shared by all tests, and each test
 * removes the rows and files it created in a finally block. Flyway migrations run once, before any
 * test.
 */
package alvevio;

import static alvevio.BancoTeste.consultar;
import static alvevio.BancoTeste.executar;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileInputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.time.LocalDate;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.ThreadLocalRandom;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kedusftp.KeduSftp;

/** Pix, cmd e wscript.exe (stand-ins), a fila do Gestor, o QR Code da Caixa, o banco central, o ISS e o SFTP. */
class TarefasExternasTest {

	/**
	 * Fixed once per class load, between 90000 and 99999, and reused as code suffix, matricula,
	 * definicao and file suffix.
	 */
	private static final int N = 90000 + ThreadLocalRandom.current().nextInt(10000);
	/**
	 * Relative to the working directory, where the pix client writes each command line it
	 * receives.
	 */
	private static final Path PIXWS = Path.of("pixws.log");

	@TempDir
	Path tmp;

	@BeforeAll
	static void migrar() {
		FlywayMigration.migrateDatabase();
	}

	@Test
	void pixRodaOClienteComAsDatasECadaCodigo() throws Exception {
		String codigo = "P" + N;
		executar("INSERT INTO confpix (codigo) VALUES (?)", codigo);
		try {
			String arquivo = arquivo("pix", "");
			rodar("pix", arquivo);
			assertFalse(Files.exists(Path.of(arquivo)));
			// The line holds the jar name, the date three days back, tomorrow's date and the
			// configured code.
			esperar(PIXWS, "pix.jar " + dia(-3) + " " + dia(1) + " " + codigo + "\n");
		} finally {
			executar("DELETE FROM confpix WHERE codigo = ?", codigo);
		}
	}

	@Test
	void pixIndividualPassaAUltimaMatriculaDoArquivo() throws Exception {
		String codigo = "I" + N;
		executar("INSERT INTO confpix (codigo) VALUES (?)", codigo);
		try {
			// The file holds two lines, "1" and N; the expected command line ends with N, and its
			// date window starts five days back.
			rodar("pixindividual", arquivo("pixindividual", "1\n" + N + "\n"));
			esperar(PIXWS, "pix.jar " + dia(-5) + " " + dia(1) + " " + codigo + " " + N + "\n");
		} finally {
			executar("DELETE FROM confpix WHERE codigo = ?", codigo);
		}
	}

	@Test
	void iniciarPixRodaOClientePeloShell() throws Exception {
		// Counts only argument-free launches, so launches from other tests do not change the
		// baseline.
		long antes = chamadasSemArgumentos();
		rodar("iniciarpix", "");
		for (int i = 0; i < 100 && chamadasSemArgumentos() == antes; i++) {
			Thread.sleep(200);
		}
		// Exactly one more launch is required, so a second launch from the same command fails the
		// test.
		assertEquals(antes + 1, chamadasSemArgumentos());
	}

	@Test
	void vd7IniciaOImportador() throws Exception {
		Path log = Path.of("wscript.log");
		// Deleting the log first keeps a line from an earlier run from satisfying the wait.
		Files.deleteIfExists(log);
		rodar("vd7", "");
		esperar(log, "wscript.exe " + Path.of("Gestor.vbs").toAbsolutePath());
	}

	@Test
	void sincronizarGestorExportaORegistroDaFila() throws Exception {
		Path importar = Files.createDirectories(Path.of("../Data/importar"));
		Path atualiza = importar.resolve("atualiza.txt");
		Files.deleteIfExists(atualiza);
		// executar returns the id generated for the inserted row, used below in the file name and
		// in the cleanup.
		long aluno = executar("INSERT INTO alunos (matricula, nome) VALUES (?, 'João')", N);
		long fila = executar("INSERT INTO sincronizar (tabela, chave, id_tabela, operacao) VALUES ('alunos', ?, ?, 'I')", "A" + N, aluno);
		// id_tabela 0 matches no alunos row, giving an entry whose record does not exist.
		long semRegistro = executar("INSERT INTO sincronizar (tabela, chave, id_tabela, operacao) VALUES ('alunos', ?, 0, 'I')", "A" + N);
		// The export file is named table_recordId_queueId.ansi inside ../Data/importar.
		Path ansi = importar.resolve("alunos_" + aluno + "_" + fila + ".ansi");
		try (var gestor = new SincronizarGestorFromSql()) {
			gestor.consultar();
			// The first line is the queue key and the second the record fields joined by ";" with
			// a trailing ";", read as windows-1252.
			assertEquals(List.of("A" + N, aluno + ";" + N + ";João;"), Files.readAllLines(ansi, Charset.forName("windows-1252")));
			assertEquals("1", consultar("SELECT sincronizado FROM sincronizar WHERE id = ?", fila));
			assertTrue(Files.exists(atualiza));
			// A entrada seguinte aponta um registro que não existe mais
			Files.delete(atualiza);
			gestor.consultar();
			// The entry without a record ends up marked 9 instead of 1.
			assertEquals("9", consultar("SELECT sincronizado FROM sincronizar WHERE id = ?", semRegistro));
		} finally {
			executar("DELETE FROM sincronizar WHERE id IN (?, ?)", fila, semRegistro);
			executar("DELETE FROM alunos WHERE id = ?", aluno);
			Files.deleteIfExists(atualiza);
			Files.deleteIfExists(ansi);
		}
	}

	@Test
	void cefQrCodeGravaPayloadsComCrcValido() throws Exception {
		Path pasta = pastaLeitura();
		// A thirteen-digit prefix plus N's five digits gives an eighteen-digit nosso_numero unique
		// to this run.
		String nosso = "1400000000000" + N;
		executar("INSERT INTO caixa_definicao_qrcode (codigo_banco, definicao, codigo_convenio, nome_razao_social, localidade)"
				+ " VALUES (104, ?, 123456, 'ESCOLA DE TESTE DO QRCODE PIX', 'SAO PAULO')", N);
		executar("INSERT INTO nossonum (codigo_banco, nosso_numero) VALUES (104, ?)", nosso);
		try {
			// The first line carries bank code and definicao separated by "},{"; the second
			// carries the nosso_numero to process.
			rodar("cefqrcode", arquivo("cefqrcode", "104},{" + N + "\n" + nosso + "\n"));
			String payload = consultar("SELECT qrcode_pix FROM nossonum WHERE codigo_banco = 104 AND nosso_numero = ?", nosso);
			// The stored payload must also appear in einternet.500 as bank;nosso_numero;payload.
			assertTrue(Files.readAllLines(pasta.resolve("einternet.500")).contains("104;" + nosso + ";" + payload));
			// The last four characters are the checksum: with a payload of 120 characters, corte
			// is 116 and the CRC covers characters 0 to 115, "6304" included, printed as four
			// uppercase hex digits.
			int corte = payload.length() - 4;
			assertTrue(payload.substring(0, corte).endsWith("6304"), payload);
			assertEquals(String.format("%04X", crc(payload.substring(0, corte))), payload.substring(corte));
		} finally {
			executar("DELETE FROM caixa_definicao_qrcode WHERE definicao = ?", N);
			executar("DELETE FROM nossonum WHERE nosso_numero = ?", nosso);
			Files.deleteIfExists(pasta.resolve("einternet.500"));
		}
	}

	@Test
	void exportarKeduGravaAsLinhasDoBancoCentralEAPrimeiraCobranca() throws Exception {
		// cobranca is N times ten and primeira is the next number, so the two rows never share an
		// IdCobranca.
		int cobranca = N * 10;
		int primeira = cobranca + 1;
		try (Connection c = ConexaoMySQLComputex.getConnection();
				PreparedStatement ps = c.prepareStatement("INSERT INTO kedudados (Descricao, IdCobranca, IdPrimeiraCobranca) VALUES (?, ?, ?)")) {
			ps.setString(1, "Mensalidade");
			ps.setInt(2, cobranca);
			ps.setInt(3, primeira);
			ps.executeUpdate();
			ps.setString(1, "Primeira");
			ps.setInt(2, primeira);
			// The first charge itself has no IdPrimeiraCobranca.
			ps.setNull(3, java.sql.Types.INTEGER);
			ps.executeUpdate();
			Path destino = tmp.resolve("kedu.txt");
			// The file holds the SQL and the destination path separated by "},{".
			rodar("exportarkedu", arquivo("exportarkedu",
					"SELECT Descricao, IdCobranca, IdPrimeiraCobranca FROM kedudados WHERE IdCobranca=" + cobranca + "},{" + destino));
			List<String> linhas = Files.readAllLines(destino);
			// The query selects only cobranca, yet two lines are expected: the selected row and
			// then the row of its first charge.
			assertEquals(2, linhas.size(), linhas.toString());
			assertEquals("Mensalidade;" + cobranca + ";" + primeira + ";", linhas.get(0));
			assertTrue(linhas.get(1).contains(";Primeira;"), linhas.get(1));
			// kedu.ws is written next to the destination with the result "Ok".
			assertEquals("Ok", Files.readString(tmp.resolve("kedu.ws")));
		} finally {
			try (Connection c = ConexaoMySQLComputex.getConnection(); Statement s = c.createStatement()) {
				s.executeUpdate("DELETE FROM kedudados WHERE IdCobranca IN (" + cobranca + ", " + primeira + ")");
			}
		}
	}

	@Test
	void issGuardaOsArquivosListados() throws Exception {
		Path nota = Files.writeString(tmp.resolve("nota" + N + ".xml"), "<nota/>");
		// A missing file, a blank line and an existing file; only the existing one must be stored.
		String lista = arquivo("iss", tmp.resolve("faltando.xml") + "\n\n" + nota + "\n");
		try {
			rodar("iss", lista);
			assertEquals("<nota/>|PENDENTE", consultar("SELECT CONCAT(arquivo, '|', status) FROM iss_arquivo WHERE nome = ?", nota.getFileName().toString()));
			assertFalse(Files.exists(Path.of(lista)));
		} finally {
			executar("DELETE FROM iss_arquivo WHERE nome = ?", nota.getFileName().toString());
		}
	}

	/**
	 * Reads sftp.remoto from alvevio.properties and treats it as a local folder, writing the
	 * remote file with Files directly.
	 */
	@Test
	void keduSftpBaixaSoOsArquivosNovos() throws Exception {
		Properties props = new Properties();
		try (FileInputStream in = new FileInputStream("alvevio.properties")) {
			props.load(in);
		}
		String nome = "kedu" + N + ".txt";
		Path remoto = Path.of(props.getProperty("sftp.remoto"), nome);
		Path local = pastaLeitura().resolve(nome);
		Files.writeString(remoto, "remessa");
		try {
			new KeduSftp().downloadFiles();
			assertEquals("remessa", Files.readString(local));
			Files.writeString(local, "lido");
			// The second download must not overwrite the local copy, which already exists with the
			// same name.
			new KeduSftp().downloadFiles();
			assertEquals("lido", Files.readString(local));
		} finally {
			Files.deleteIfExists(remoto);
			Files.deleteIfExists(local);
		}
	}

	/** CRC-16/CCITT-FALSE, bit a bit. */
	private static int crc(String texto) {
		// Starts from 0xFFFF and uses polynomial 0x1021, most significant bit first, with no final
		// XOR.
		int crc = 0xFFFF;
		for (byte b : texto.getBytes(StandardCharsets.UTF_8)) {
			for (int i = 7; i >= 0; i--) {
				// Compares input bit i with the top bit of the register; the sign extension of the
				// byte does not matter because only bit i is masked.
				boolean xor = ((b >> i) & 1) != ((crc >> 15) & 1);
				// The mask keeps the register at 16 bits after each shift.
				crc = (crc << 1) & 0xFFFF;
				if (xor) {
					crc ^= 0x1021;
				}
			}
		}
		return crc;
	}

	/** A pasta monitmen.pasta_leitura; sem monitmen, cria uma linha apontando para ../Data/transf. */
	private static Path pastaLeitura() throws Exception {
		// The folder is cached in ContextoGlobal, so the database is consulted only until it is
		// set.
		if (ContextoGlobal.getgMonitmen_pasta_leitura() == null) {
			// A row is inserted only when monitmen is empty, so an existing configuration is kept.
			if (consultar("SELECT COUNT(*) FROM monitmen").equals("0")) {
				executar("INSERT INTO monitmen (pasta_leitura) VALUES (?)", Path.of("../Data/transf").toAbsolutePath().normalize().toString());
			}
			ContextoGlobal.setgMonitmen_pasta_leitura(consultar("SELECT pasta_leitura FROM monitmen LIMIT 1"));
		}
		return Files.createDirectories(Path.of(ContextoGlobal.getgMonitmen_pasta_leitura()));
	}

	private static long chamadasSemArgumentos() throws Exception {
		// Counts lines that are exactly "pix.jar " with nothing after it; a missing log counts as
		// zero.
		return Files.exists(PIXWS) ? Files.readAllLines(PIXWS).stream().filter("pix.jar "::equals).count() : 0;
	}

	private static String dia(int dias) {
		return LocalDate.now().plusDays(dias).toString();
	}

	private static void esperar(Path log, String texto) throws Exception {
		// Up to 100 polls of 200 ms, stopping as soon as the log exists and contains the text.
		for (int i = 0; i < 100 && !(Files.exists(log) && Files.readString(log).contains(texto)); i++) {
			Thread.sleep(200);
		}
		// If the log never appears, readString throws instead of the assertion failing.
		assertTrue(Files.readString(log).contains(texto), "'" + texto + "' não apareceu em " + log);
	}

	private String arquivo(String comando, String conteudo) throws Exception {
		// The name follows command_1.sql_N and the content is written as ISO-8859-1.
		return Files.writeString(tmp.resolve(comando + "_1.sql_" + N), conteudo, StandardCharsets.ISO_8859_1).toString();
	}

	private static void rodar(String comando, String arquivo) throws Exception {
		new SincronizaThread().run(arquivo, comando, "", "");
	}
}
