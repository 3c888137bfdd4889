package prisavio;

import static alvevio.BancoTeste.consultar;
import static alvevio.BancoTeste.executar;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import alvevio.SincronizaThread;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Comandos librepdf e prisavio: ODT em PDF pelo soffice (LibreOffice) na pasta que monitmen.pasta_leitura dá. */
class LibrePdfTest {

	// pasta_leitura é posta em maiúsculas: uma pasta relativa ao diretório de trabalho
	private final Path pasta = Path.of("LIBREPDF_" + ThreadLocalRandom.current().nextInt(1_000_000));
	private Integer id;
	private String anterior;

	/** O LibrePdf lê a primeira linha de monitmen: ela aponta para a pasta do teste e volta ao fim. */
	@BeforeEach
	void apontarMonitmen() throws Exception {
		Files.createDirectories(pasta);
		String primeira = consultar("SELECT id FROM monitmen ORDER BY id LIMIT 1");
		if (primeira != null) {
			id = Integer.valueOf(primeira);
			anterior = consultar("SELECT pasta_leitura FROM monitmen WHERE id = ?", id);
			executar("UPDATE monitmen SET pasta_leitura = ? WHERE id = ?", pasta + "/", id);
		} else {
			executar("INSERT INTO monitmen (pasta_leitura) VALUES (?)", pasta + "/");
		}
	}

	@AfterEach
	void restaurar() throws Exception {
		if (id != null) {
			executar("UPDATE monitmen SET pasta_leitura = ? WHERE id = ?", anterior, id);
		} else {
			executar("DELETE FROM monitmen WHERE pasta_leitura = ?", pasta + "/");
		}
		try (var arquivos = Files.walk(pasta)) {
			arquivos.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
		}
	}

	@Test
	void librepdfGravaContratoDaMatricula() throws Exception {
		odt("91234");
		Path arquivo = Files.writeString(pasta.resolve("librepdf_1.sql"), "91234\n");
		new SincronizaThread().run(arquivo.toString(), "librepdf", "", "");
		assertTrue(Files.size(pasta.resolve("Contrato_91234.pdf")) > 0);
	}

	@Test
	void prisavioConverteOsOdtsEApagaOs() throws Exception {
		odt("91235");
		new SincronizaThread().run("", "prisavio", "", "");
		assertTrue(Files.size(pasta.resolve("91235.pdf")) > 0);
		assertFalse(Files.exists(pasta.resolve("91235.odt")));
	}

	/** Um ODT pequeno, feito pelo próprio soffice a partir de um texto. */
	private void odt(String nome) throws Exception {
		Path txt = Files.createDirectories(pasta.resolve("txt")).resolve(nome + ".txt");
		Files.writeString(txt, "Contrato " + nome);
		Process p = new ProcessBuilder("soffice", "--headless", "--convert-to", "odt", "--outdir", pasta.toString(), txt.toString())
				.inheritIO().start();
		assertTrue(p.waitFor(120, TimeUnit.SECONDS));
		assertTrue(Files.exists(pasta.resolve(nome + ".odt")));
	}
}
