/*
 * Drives SincronizaThread.run with small import files written to a temporary folder, then checks
 * in the database which test rows remain and whether the file was deleted. Each test picks a
 * random base n and works only on the keys n to n+3, which it deletes in a finally block so later
 * runs start clean. The parameterized case turns a compact step script into file contents and runs
 * the steps in order against the same n. The other tests cover a table keyed by inscricao instead
 * of recnum, ESacesso_old called directly without a command, and how run logs commands without a
 * file, unknown commands and handler errors.
 */
package alvevio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.slf4j.LoggerFactory;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;

/** O despacho de SincronizaThread e os importadores chamados por ele. */
class SincronizaThreadTest {

	/**
	 * JUnit gives each test a fresh directory, so files named command_1.sql_7 never carry over
	 * between cases.
	 */
	@TempDir
	Path pasta;

	/**
	 * Cada caso roda os passos "comando=linha|linha" pelo run e confere quais recnums (#A a #D)
	 * ficam na tabela; #N e #M são chaves aleatórias. Linhas ruins trazem chave nova e falham num
	 * campo seguinte: gravadas com os valores da linha anterior, sobrariam ou sumiriam linhas. Um passo
	 * "!comando" falha no banco: o arquivo fica para nova tentativa.
	 */
	@ParameterizedTest(name = "{0}")
	@CsvSource(delimiter = ';', quoteCharacter = '"', textBlock = """
		importa e apaga, linhas ruins puladas; precoch2; B; precoch2=#A},{#N},{2024},{1},{5},{10.50},{20|#B},{#N},{2024},{2},{5},{1},{2|#C},{#N},{2024},{3|#D},{#N},{2024},{4},{x},{1},{2 ~ delprecoch2=0},{#N},{2024},{1
		CategSec.deletarCategSec; categsec; B; categsec=#A},{#N},{7},{Ciências},{|#B},{#M},{7},{Artes},{ ~ delcategsec=0},{#N},{7|0},{#M},{x
		CredAlun.salvarCredAlun; credalun; A; credalun=#A},{#N},{5,00|#B},{x},{6,00
		CredMovs.salvarCredMovs; credmovs; A; credmovs=#A},{#N},{1},{2024-01-02},{10:00},{C},{0},{5},{5},{0},{1},{obs|#B},{#N},{2},{2024-01-02},{10:00},{C},{5},{1},{6},{x},{1},{obs
		ESacessoV23_2.salvarESAcesso, primeira linha ruim; esacesso; A; esacesso=#B},{L1},{2024-01-02},{10:00},{E},{x},{0},{N},{},{Pai},{Ana},{1},{1},{2024},{1},{M},{1|#A},{L1},{2024-01-02},{10:00},{E},{#N},{0},{N},{},{Pai},{Ana},{1},{1},{2024},{1},{M},{1
		ItemEmpr.deletarItemEmpr; itemempr; B; itemempr=#A},{#N},{7},{2024-01-02},{2024-01-09},{0},{},{0},{E},{0|#B},{#M},{7},{2024-01-02},{2024-01-09},{0},{},{0},{E},{0 ~ delitemempr=0},{#N},{7|0},{#M},{x
		Pergunta.salvarPergunta; pergunta; A; pergunta=#A},{#N},{1},{1},{Quê?},{Isso|#B},{#N},{2},{x},{Quê?},{Isso
		PreFinan.salvarPreFinan; prefinan; A; prefinan=#A},{2024},{#N},{1},{1},{10},{0},{10},{0|#B},{2024},{#N},{2},{1},{10},{0},{10},{x
		PreMatr.salvarPreMatr, primeira linha ruim; prematr; A; prematr=#B},{#N},{x},{1},{1},{A},{2024-01-02},{10},{0|#A},{#N},{2024},{1},{1},{A},{2024-01-02},{10},{0
		PreMatr.deletarPreMatr; prematr; B; prematr=#A},{#N},{2024},{1},{1},{A},{},{10},{0|#B},{#M},{2024},{1},{1},{A},{},{10},{0 ~ delprematr=#N},{2024|#M},{x
		CredMovs.deletarCredMovs lê o movimento; credmovs; B; credmovs=#A},{#N},{1},{2024-01-02},{10:00},{C},{0},{5},{5},{0},{1},{|#B},{#N},{2},{2024-01-02},{10:00},{C},{5},{1},{6},{0},{1},{ ~ delcredmovs=#N},{1
		ConfApps.deletarConfApps pula a linha ruim; confapps; B; confapps=#A},{push},{bia#N},{s},{n|#B},{sms},{bia#N},{s},{n ~ delconfapps=0},{push},{bia#N},{s|9},{sms
		Tombo.deletarTombo pula a linha ruim; tombo; B; tombo=#A},{#N},{1},{1},{},{},{},{},{},{D},{7},{7},{7},{},{},{},{S},{1},{2024-01-02|#B},{0},{1},{1},{},{},{},{},{},{D},{7},{7},{7},{},{},{},{S},{1},{2024-01-02 ~ deltombo=0},{x|0},{#N
		Siafi.deletarSiafi acha o nome com apóstrofo; siafi; B; siafi=#A},{1},{Pau D'Arco #N},{ZZ},{1|#B},{2},{Pau D'Alho #N},{ZZ},{2 ~ delsiafi=ZZ},{Pau D'Arco #N
		DocsAlun.salvarDocsAlun: atualização com falha deixa o arquivo; docsalun; A; !docsalun=#A},{#N},{1},{2024},{1},{S|#B},{#N},{1},{2024},{1},{SSSSSSSSSSSS
		DocsAlun.salvarDocsAlun não duplica a chave repetida; docsalun; A; docsalun=#A},{#N},{1},{2024},{1},{N|#B},{#N},{1},{2024},{1},{S
		EventTma.salvarEventTma: atualização com falha deixa o arquivo; eventtma; A; !eventtma=#A},{#N},{1},{2024},{1},{M},{1},{1},{5},{6},{7},{6},{0},{A},{|#B},{#N},{1},{2024},{1},{M},{1},{1},{5},{6},{7},{6},{0},{AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA},{
		EventTma.salvarEventTma não duplica a chave repetida; eventtma; B; eventtma=#A},{#N},{1},{2024},{1},{M},{1},{1},{5},{6},{7},{6},{0},{A},{|#B},{#N},{1},{2024},{1},{M},{1},{1},{5},{6},{7},{6},{0},{R},{
		Tokens.salvarToken: atualização com falha deixa o arquivo; tokens; A; !tokens=#A},{#N},{tk#N},{1},{A},{android},{|#B},{#N},{tk#N},{1},{AAAAAAAAAAAA},{ios},{
		Tokens.salvarToken não duplica a chave repetida; tokens; B; tokens=#A},{#N},{tk#N},{1},{A},{android},{|#B},{#N},{tk#N},{0},{A},{android},{
		CategSec.salvarCategSec, chave repetida e banco falha; categsec; B; categsec=#A},{#N},{7},{x},{|#B},{#N},{7},{y},{ ~ !categsec=#C},{#M},{7},{z},{texto_longo_demais_para_a_coluna_de_cinquenta_letras
		ConfApps.salvarConfApps, chave repetida e banco falha; confapps; B; confapps=#A},{push},{bia#N},{s},{n|#B},{push},{bia#N},{s},{n ~ !confapps=#C},{texto_longo_demais_para_a_coluna_de_cinquenta_letras},{bia#N},{s},{n
		EventVag.salvarEventVag, chave repetida e banco falha; eventvag; B; eventvag=#A},{#N},{2024},{1},{M},{A},{30},{10},{20},{0},{40},{Ana},{0|#B},{#N},{2024},{1},{M},{A},{30},{11},{19},{0},{40},{Ana},{0 ~ !eventvag=#C},{#N},{2024},{2},{M},{texto_longo_demais_para_a_coluna_de_cinquenta_letras},{30},{10},{20},{0},{40},{Ana},{0
		ItemEmpr.salvarItemEmpr, chave repetida e banco falha; itemempr; B; itemempr=#A},{#N},{7},{2024-01-02},{2024-01-09},{0},{},{0},{E},{0|#B},{#N},{7},{2024-01-02},{2024-01-10},{0},{},{0},{E},{0 ~ !itemempr=#C},{#N},{7},{2024-13-45},{2024-01-09},{0},{},{0},{E},{0
		PreMatr.salvarPreMatr, chave repetida e banco falha; prematr; B; prematr=#A},{#N},{2024},{1},{1},{A},{},{10},{0|#B},{#N},{2024},{1},{1},{A},{},{11},{0 ~ !prematr=#C},{#M},{2024},{1},{1},{A},{2024-13-45},{10},{0
		Siafi.salvarSiafi, chave repetida e banco falha; siafi; B; siafi=#A},{1},{Vila #N},{ZZ},{1|#B},{2},{Vila #N},{ZZ},{2 ~ !siafi=#C},{3},{Vila #N},{ZZZZZZZZZZZ},{3
		Tombo.salvarTombo, chave repetida e banco falha; tombo; B; tombo=#A},{#N},{1},{1},{},{},{},{},{},{D},{7},{7},{7},{},{},{},{S},{1},{2024-01-02|#B},{#N},{1},{1},{},{},{},{},{},{D},{7},{7},{7},{},{},{},{S},{1},{2024-01-03 ~ !tombo=#C},{#M},{1},{1},{},{},{},{},{},{D},{7},{7},{7},{},{},{},{S},{1},{2024-13-45
		AulaProf.salvarAulaProf, data vazia repetida e banco falha; aulaprof; A; aulaprof=#A},{#N},{},{08:00},{09:00},{1},{1},{2024},{1},{M},{1},{E},{c},{a|#B},{#N},{},{08:00},{09:00},{1},{1},{2024},{1},{M},{1},{E},{c},{a ~ aulaprof=#C},{#N},{},{08:00},{09:00},{1},{1},{2024},{1},{M},{1},{E},{c},{a ~ !aulaprof=#D},{#N},{2024-13-45},{08:00},{09:00},{1},{1},{2024},{1},{M},{1},{E},{c},{a
		AulaProf.deletarAulaProf com data vazia; aulaprof; B; aulaprof=#A},{#N},{},{08:00},{09:00},{1},{1},{2024},{1},{M},{1},{E},{Sem Informação},{a|#B},{#M},{},{08:00},{09:00},{1},{1},{2024},{1},{M},{1},{E},{Sem Informação},{a ~ delaulaprof=#N},{},{08:00},{M},{1
		DocsObrg.salvarDocObrig, chave repetida e lote com falha; docobrig; B; docobrig=#A},{7},{2024},{#N},{Doc},{S},{S},{S},{S},{1},{2},{5},{9},{X},{S},{0|#B},{7},{2024},{#N},{Doc},{S},{S},{S},{S},{1},{2},{5},{9},{X},{S},{0 ~ !docobrig=#C},{7},{2024},{#N},{Doc},{SSSSSSSSSSS},{S},{S},{S},{1},{2},{5},{9},{X},{S},{0
		ESacessoV23_2.deletarESAcesso com data em branco; esacesso; ""; esacesso=#A},{L1},{},{10:00},{E},{#N},{0},{N},{},{Pai},{Ana},{1},{1},{2024},{1},{M},{1 ~ delesacesso=#A},{L1},{},{10:00},{E},{#N
		ESacessoV23_2.salvarESAcesso, falha no banco; esacesso; A; !esacesso=#A},{L1},{2024-01-02},{10:00},{E},{#N},{0},{N},{},{Pai},{Ana},{1},{1},{2024},{1},{M},{1|#B},{L1},{2024-13-45},{10:00},{E},{#M},{0},{N},{},{Pai},{Ana},{1},{1},{2024},{1},{M},{1
		CredAlun.salvarCredAlun, falha no banco; credalun; A; !credalun=#A},{#N},{5,00|#B},{#M},{1234567890123456789012345678901
		ImpRenda.salvarImpRenda, chave repetida e lote que falha; imprenda; B; imprenda=#A},{#N},{2024},{R},{},{},{},{},{},{},{},{},{},{},{},{},{},{},{},{},{},{},{},{},{},{},{},{},{},{},{},{},{},{|#B},{#N},{2024},{R},{},{},{},{},{},{},{},{},{},{},{},{},{},{},{},{},{},{},{},{},{},{},{},{},{},{},{},{},{},{ ~ !imprenda=#C},{#M},{2024},{123456789012345678901},{},{},{},{},{},{},{},{},{},{},{},{},{},{},{},{},{},{},{},{},{},{},{},{},{},{},{},{},{},{
		PrecoCh2.salvarPrecoCh2, chave repetida e lote que falha; precoch2; B; precoch2=#A},{#N},{2024},{1},{5},{1},{2|#B},{#N},{2024},{1},{5},{1},{2 ~ !precoch2=#C},{#M},{2024},{1},{5},{99999999999},{2
		VtbNotas.salvarVtbNotas, chave repetida e lote que falha; vtbnotas; B; vtbnotas=#A},{#N},{1},{1},{1},{1},{0},{0},{0},{D},{L},{0},{0},{},{0},{0},{},{0},{0},{0},{},{0},{|#B},{#N},{1},{1},{1},{1},{0},{0},{0},{D},{L},{0},{0},{},{0},{0},{},{0},{0},{0},{},{0},{ ~ !vtbnotas=#C},{#M},{1},{1},{1},{1},{0},{0},{0},{D},{L},{0},{0},{},{0},{0},{},{0},{0},{0},{},{0},{XXXXXXXXXXXXXXXXXXXXX
		PreFinan.salvarPreFinan, valor longo demais; prefinan; A; !prefinan=#A},{2024},{#N},{1},{1},{10},{0},{10},{0|#B},{2024},{#N},{2},{1},{XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX},{0},{10},{0
		""")
	void importaPeloRun(String caso, String tabela, String ficam, String passos) throws Exception {
		// The base lies between 900,000,000 and 989,999,999, so n+3 is at most 990,000,002 and
		// stays well inside int range when recnums binds it.
		int n = 900_000_000 + ThreadLocalRandom.current().nextInt(90_000_000);
		try {
			// Steps split on " ~ " run in sequence with the same n, so a delete step works on the
			// rows an earlier import step inserted.
			for (String passo : passos.split(" ~ ")) {
				// The limit of 2 splits only at the first "=", so "delprecoch2=0},{#N},{2024},{1"
				// yields the command "delprecoch2" and the data untouched.
				String[] p = passo.split("=", 2);
				// "|" becomes a CRLF line break, #A to #D become n to n+3, and #N and #M become n
				// and n+1. With n = 900000123, "#B},{#N}" turns into "900000124},{900000123", and
				// "bia#N" into "bia900000123".
				String texto = p[1].replace("|", "\r\n").replace("#A", "" + n).replace("#B", "" + (n + 1))
						.replace("#C", "" + (n + 2)).replace("#D", "" + (n + 3)).replace("#N", "" + n).replace("#M", "" + (n + 1));
				// A leading "!" marks a step whose data the database rejects, so its file must
				// survive run; without it the handler must delete the file.
				boolean fica = p[0].startsWith("!");
				String comando = p[0].substring(fica ? 1 : 0);
				// The text is written as ISO-8859-1 bytes, one byte per accented letter.
				// Consecutive steps with the same command reuse the file name, and Files.write
				// replaces the previous content.
				Path arquivo = Files.write(pasta.resolve(comando + "_1.sql_7"), texto.getBytes(StandardCharsets.ISO_8859_1));
				new SincronizaThread().run(arquivo.toString(), comando, "", "");
				// The message tells which expectation failed: the file kept after a database
				// failure, or the file deleted after a normal read.
				assertEquals(fica, Files.exists(arquivo), fica ? "o arquivo fica quando o banco falha" : "o handler apaga o arquivo lido");
			}
			// Each letter of ficam is an offset from 'A': "B" expects only n+1, "AB" expects n and
			// n+1, and the empty value in one case expects no rows at all.
			List<Integer> esperados = new ArrayList<>();
			for (char c : ficam.toCharArray()) {
				// n + c - 'A' is computed in int arithmetic, so 'C' gives n+2.
				esperados.add(n + c - 'A');
			}
			// The query sorts by recnum and the letters are listed in ascending order, so a single
			// list comparison checks both which rows remain and that none is extra.
			assertEquals(esperados, recnums(tabela, n, "SELECT recnum FROM " + tabela + " WHERE recnum BETWEEN ? AND ? ORDER BY recnum"));
		} finally {
			// Runs even when an assertion fails; for a DELETE, execute reports no result set and
			// recnums just returns an empty list.
			recnums(tabela, n, "DELETE FROM " + tabela + " WHERE recnum BETWEEN ? AND ?");
		}
	}

	/** inscricoes não tem recnum, por isso fora da tabela: um turnoN longo demais falha no banco. */
	@Test
	void inscrNetComFalhaNoBancoDeixaOArquivo() throws Exception {
		// inscricoes is keyed by inscricao, which takes the random n in the same range as the
		// other tests.
		int n = 900_000_000 + ThreadLocalRandom.current().nextInt(90_000_000);
		Path arquivo = Files.write(pasta.resolve("inscrnet_1.sql_7"),
				(n + "},{1},{1},{1},{" + "M".repeat(30) + "},{2024},{1},{0},{").getBytes(StandardCharsets.ISO_8859_1));
		try {
			new SincronizaThread().run(arquivo.toString(), "inscrnet", "", "");
			assertTrue(Files.exists(arquivo), "o arquivo fica quando o banco falha");
		} finally {
			// Removes the row by inscricao in case the insert went through anyway.
			BancoTeste.executar("DELETE FROM inscricoes WHERE inscricao = ?", n);
		}
	}

	/** ESacesso_old não tem comando: pula a linha ruim e apaga a linha de data em branco. */
	@Test
	void esacessoOldPulaALinhaRuimEApagaComDataEmBranco() throws Exception {
		int n = 900_000_000 + ThreadLocalRandom.current().nextInt(90_000_000);
		// A complete line with an empty third field, the date, and recnum n.
		String linha = n + "},{L1},{},{10:00},{E},{" + n + "},{0},{N},{},{Pai},{Ana},{1},{1},{2024},{1},{M},{1";
		String consulta = "SELECT recnum FROM esacesso WHERE recnum BETWEEN ? AND ? ORDER BY recnum";
		try {
			// The second line has recnum n+1 and stops at "x" in the sixth field, so it cannot be
			// read; the check below expects only n to be saved. writeString here uses UTF-8, while
			// the other tests use ISO-8859-1, which is equivalent because this text is plain
			// ASCII.
			Path arquivo = Files.writeString(pasta.resolve("esacesso_1.sql_7"), linha + "\r\n" + (n + 1) + "},{L1},{},{10:00},{E},{x");
			// ESacesso_old is called directly because no run command reaches it.
			new ESacesso_old().salvarESAcesso(arquivo.toString());
			assertEquals(List.of(n), recnums("esacesso", n, consulta));
			// The file is rewritten with just the valid line, so the delete must find the row even
			// though its date is blank.
			Files.writeString(arquivo, linha);
			new ESacesso_old().deletarESAcesso(arquivo.toString());
			assertEquals(List.of(), recnums("esacesso", n, consulta));
		} finally {
			recnums("esacesso", n, "DELETE FROM esacesso WHERE recnum BETWEEN ? AND ?");
		}
	}

	/**
	 * Captures the SincronizaThread logger through a logback ListAppender to check what run logs
	 * for a command that ignores its file, an unknown command and a handler that throws.
	 */
	@Test
	void comandoSemArquivoDesconhecidoEErroDoHandler() throws Exception {
		Logger logger = (Logger) LoggerFactory.getLogger(SincronizaThread.class);
		ListAppender<ILoggingEvent> eventos = new ListAppender<>();
		eventos.start();
		logger.addAppender(eventos);
		try {
			// For "-version" the content "x" is not an import, yet run must still delete the file.
			Path semArquivo = Files.writeString(pasta.resolve("-version_1.sql_3"), "x");
			new SincronizaThread().run(semArquivo.toString(), "-version", "", "");
			assertFalse(Files.exists(semArquivo));

			Path desconhecido = Files.writeString(pasta.resolve("naoexiste_1.sql_3"), "x");
			// An unknown command leaves the file in place and logs "Comando desconhecido" followed
			// by the command.
			new SincronizaThread().run(desconhecido.toString(), "naoexiste", "", "");
			assertTrue(Files.exists(desconhecido));

			// Um p3 que não é número lança NumberFormatException: registrada, não propagada
			new SincronizaThread().run(desconhecido.toString(), "openpdf", "x", "");
			// Joins all formatted messages into one string, so each contains check scans the whole
			// log and the failure message prints it.
			String log = eventos.list.stream().map(ILoggingEvent::getFormattedMessage).reduce("", String::concat);
			assertTrue(log.contains("Comando desconhecido: naoexiste"), log);
			assertTrue(log.contains("Erro no comando openpdf"), log);
		} finally {
			// Detaches the appender so it does not collect events from later tests.
			logger.detachAppender(eventos);
		}
	}

	/**
	 * Binds n and n+3 as the two parameters of any range statement; for a SELECT it returns the
	 * recnums in the order they come back, and for a DELETE it returns an empty list.
	 */
	private static List<Integer> recnums(String tabela, int n, String sql) throws Exception {
		List<Integer> lista = new ArrayList<>();
		// Each call opens its own connection from ConexaoPropertiesHikari and closes it with the
		// statement.
		try (Connection c = ConexaoPropertiesHikari.getConnection(); var st = c.prepareStatement(sql)) {
			st.setInt(1, n);
			st.setInt(2, n + 3);
			// execute returns true only when there is a result set, which is how one helper
			// handles both queries and deletes.
			if (st.execute()) {
				try (ResultSet rs = st.getResultSet()) {
					while (rs.next()) {
						lista.add(rs.getInt(1));
					}
				}
			}
		}
		return lista;
	}
}
