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
		CredMsovs.salvarCredMovs; credmovs; A; credmovs=#A},{#N},{1},{2024-01-02},{10:00},{C},{0},{5},{5},{0},{1},{obs|#B},{#N},{2},{2024-01-02},{10:00},{C},{5},{1},{6},{x},{1},{obs
		ESacessoV23_2.salvarESAcesso, primeira linha ruim; esacesso; A; esacesso=#B},{L1},{2024-01-02},{10:00},{E},{x},{0},{N},{},{Pai},{Ana},{1},{1},{2024},{1},{M},{1|#A},{L1},{2024-01-02},{10:00},{E},{#N},{0},{N},{},{Pai},{Ana},{1},{1},{2024},{1},{M},{1
		ItemEmpr.deletarItemEmpr; itemempr; B; itemempr=#A},{#N},{7},{2024-01-02},{2024-01-09},{0},{},{0},{E},{0|#B},{#M},{7},{2024-01-02},{2024-01-09},{0},{},{0},{E},{0 ~ delitemempr=0},{#N},{7|0},{#M},{x
		Pergunta.salvarPergunta; pergunta; A; pergunta=#A},{#N},{1},{1},{Quê?},{Isso|#B},{#N},{2},{x},{Quê?},{Isso
		PreFinan.salvarPreFinan; prefinan; A; prefinan=#A},{2024},{#N},{1},{1},{10},{0},{10},{0|#B},{2024},{#N},{2},{1},{10},{0},{10},{x
		PreMatr.salvarPreMatr, primeira linha ruim; prematr; A; prematr=#B},{#N},{x},{1},{1},{A},{2024-01-02},{10},{0|#A},{#N},{2024},{1},{1},{A},{2024-01-02},{10},{0
		PreMatr.deletarPreMatr; prematr; B; prematr=#A},{#N},{2024},{1},{1},{A},{},{10},{0|#B},{#M},{2024},{1},{1},{A},{},{10},{0 ~ delprematr=#N},{2024|#M},{x
		CredMsovs.deletarCredMovs lê o movimento; credmovs; B; credmovs=#A},{#N},{1},{2024-01-02},{10:00},{C},{0},{5},{5},{0},{1},{|#B},{#N},{2},{2024-01-02},{10:00},{C},{5},{1},{6},{0},{1},{ ~ delcredmovs=#N},{1
		ConfApps.deletarConfApps pula a linha ruim; confapps; B; confapps=#A},{push},{bia#N},{s},{n|#B},{sms},{bia#N},{s},{n ~ delconfapps=0},{push},{bia#N},{s|9},{sms
		Tombo.deletarTombo pula a linha ruim; tombo; B; tombo=#A},{#N},{1},{1},{},{},{},{},{},{D},{7},{7},{7},{},{},{},{S},{1},{2024-01-02|#B},{0},{1},{1},{},{},{},{},{},{D},{7},{7},{7},{},{},{},{S},{1},{2024-01-02 ~ deltombo=0},{x|0},{#N
		Siafi.deletarSiafi acha o nome com apóstrofo; siafi; B; siafi=#A},{1},{Pau D'Arco #N},{ZZ},{1|#B},{2},{Pau D'Alho #N},{ZZ},{2 ~ delsiafi=ZZ},{Pau D'Arco #N
		ImpRenda.salvarImpRenda, chave repetida e lote que falha; imprenda; B; imprenda=#A},{#N},{2024},{R},{},{},{},{},{},{},{},{},{},{},{},{},{},{},{},{},{},{},{},{},{},{},{},{},{},{},{},{},{},{|#B},{#N},{2024},{R},{},{},{},{},{},{},{},{},{},{},{},{},{},{},{},{},{},{},{},{},{},{},{},{},{},{},{},{},{},{ ~ !imprenda=#C},{#M},{2024},{123456789012345678901},{},{},{},{},{},{},{},{},{},{},{},{},{},{},{},{},{},{},{},{},{},{},{},{},{},{},{},{},{},{
		PrecoCh2.salvarPrecoCh2, chave repetida e lote que falha; precoch2; B; precoch2=#A},{#N},{2024},{1},{5},{1},{2|#B},{#N},{2024},{1},{5},{1},{2 ~ !precoch2=#C},{#M},{2024},{1},{5},{99999999999},{2
		VtbNotas.salvarVtbNotas, chave repetida e lote que falha; vtbnotas; B; vtbnotas=#A},{#N},{1},{1},{1},{1},{0},{0},{0},{D},{L},{0},{0},{},{0},{0},{},{0},{0},{0},{},{0},{|#B},{#N},{1},{1},{1},{1},{0},{0},{0},{D},{L},{0},{0},{},{0},{0},{},{0},{0},{0},{},{0},{ ~ !vtbnotas=#C},{#M},{1},{1},{1},{1},{0},{0},{0},{D},{L},{0},{0},{},{0},{0},{},{0},{0},{0},{},{0},{XXXXXXXXXXXXXXXXXXXXX
		PreFinan.salvarPreFinan, valor longo demais; prefinan; A; !prefinan=#A},{2024},{#N},{1},{1},{10},{0},{10},{0|#B},{2024},{#N},{2},{1},{XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX},{0},{10},{0
		""")
	void importaPeloRun(String caso, String tabela, String ficam, String passos) throws Exception {
		int n = 900_000_000 + ThreadLocalRandom.current().nextInt(90_000_000);
		try {
			for (String passo : passos.split(" ~ ")) {
				String[] p = passo.split("=", 2);
				String texto = p[1].replace("|", "\r\n").replace("#A", "" + n).replace("#B", "" + (n + 1))
						.replace("#C", "" + (n + 2)).replace("#D", "" + (n + 3)).replace("#N", "" + n).replace("#M", "" + (n + 1));
				boolean fica = p[0].startsWith("!");
				String comando = p[0].substring(fica ? 1 : 0);
				Path arquivo = Files.write(pasta.resolve(comando + "_1.sql_7"), texto.getBytes(StandardCharsets.ISO_8859_1));
				new SincronizaThread().run(arquivo.toString(), comando, "", "");
				assertEquals(fica, Files.exists(arquivo), fica ? "o arquivo fica quando o banco falha" : "o handler apaga o arquivo lido");
			}
			List<Integer> esperados = new ArrayList<>();
			for (char c : ficam.toCharArray()) {
				esperados.add(n + c - 'A');
			}
			assertEquals(esperados, recnums(tabela, n, "SELECT recnum FROM " + tabela + " WHERE recnum BETWEEN ? AND ? ORDER BY recnum"));
		} finally {
			recnums(tabela, n, "DELETE FROM " + tabela + " WHERE recnum BETWEEN ? AND ?");
		}
	}

	@Test
	void comandoSemArquivoDesconhecidoEErroDoHandler() throws Exception {
		Logger logger = (Logger) LoggerFactory.getLogger(SincronizaThread.class);
		ListAppender<ILoggingEvent> eventos = new ListAppender<>();
		eventos.start();
		logger.addAppender(eventos);
		try {
			Path semArquivo = Files.writeString(pasta.resolve("-version_1.sql_3"), "x");
			new SincronizaThread().run(semArquivo.toString(), "-version", "", "");
			assertFalse(Files.exists(semArquivo));

			Path desconhecido = Files.writeString(pasta.resolve("naoexiste_1.sql_3"), "x");
			new SincronizaThread().run(desconhecido.toString(), "naoexiste", "", "");
			assertTrue(Files.exists(desconhecido));

			// Um p3 que não é número lança NumberFormatException: registrada, não propagada
			new SincronizaThread().run(desconhecido.toString(), "openpdf", "x", "");
			String log = eventos.list.stream().map(ILoggingEvent::getFormattedMessage).reduce("", String::concat);
			assertTrue(log.contains("Comando desconhecido: naoexiste"), log);
			assertTrue(log.contains("Erro no comando openpdf"), log);
		} finally {
			logger.detachAppender(eventos);
		}
	}

	private static List<Integer> recnums(String tabela, int n, String sql) throws Exception {
		List<Integer> lista = new ArrayList<>();
		try (Connection c = ConexaoPropertiesHikari.getConnection(); var st = c.prepareStatement(sql)) {
			st.setInt(1, n);
			st.setInt(2, n + 3);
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
