/*
 * Runs the "merge" and "split" commands through SincronizaThread. Each command reads a one-line
 * file whose fields are separated by "},{". The input PDFs are built with iText, one paragraph per
 * page, and each output is read back with PdfTextExtractor, its pages joined by single spaces. So
 * each expected string names both the content and the order of the pages in one part.
 */
package itext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.itextpdf.text.Document;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfWriter;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;

import alvevio.SincronizaThread;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Comandos merge e split (itext). */
class PdfsTest {

	@TempDir
	Path dir;

	@Test
	void mergeJuntaOsDoisPdfsEmOrdem() throws Exception {
		Path a = pdf("a.pdf", "A1", "A2"), b = pdf("b.pdf", "B1"), saida = dir.resolve("junto.pdf");
		// Fields are the inputs in order, then the output path last.
		rodar("merge", a + "},{" + b + "},{" + saida);
		// "A1 A2 B1" shows both of a's pages come before b's page.
		assertEquals("A1 A2 B1", textos(saida));
	}

	/** Um caso por família de modelo: o nome de cada parte vem da página (ou da mala-direta). */
	@Test
	void splitCortaPorModeloENomeiaAsPartes() throws Exception {
		// The mail-merge file for the Contrato family: its rows supply the part names in order, so
		// page 1 becomes Contrato_55501 and page 2 becomes Contrato_55502.
		Files.writeString(dir.resolve("contrato.txt"), "Nome;Aluno.Matricula\nAna;55501\nBia;55502\n", StandardCharsets.ISO_8859_1);
		// Each array holds page 1 text, the expected name of part 1, page 2 text, and the expected
		// name of part 2. For Dae, "12345678 31/12/2024" is expected to become
		// Dae_1234567831122024: the digits followed by the date without slashes.
		Map<String, String[]> casos = Map.of(
				"matricula", new String[] { "Matrícula: 11101 Ana", "matricula_11101", "Matrícula: 11102 Bia", "matricula_11102" },
				"matr", new String[] { "Matr: 22201 Ana", "matr_22201", "Matr: 22202 Bia", "matr_22202" },
				"RA050", new String[] { "Matr: 33301 Ana", "Ficha_33301", "Matr: 33302 Bia", "Ficha_33302" },
				"Boleto", new String[] { "Matrícula: 44401[FIM] R$ 10,00 2", "44401", "Matrícula: 44402[FIM] R$ 10,00 3", "44402" },
				"Dae", new String[] { "8 - JUROS ..........12345678 31/12/2024 VENCIMENTO:11 - I", "Dae_1234567831122024",
						"8 - JUROS ..........87654321 01/02/2025 VENCIMENTO:11 - I", "Dae_8765432101022025" },
				"Contrato", new String[] { "Contrato 1", "Contrato_55501", "Contrato 2", "Contrato_55502" });
		for (var caso : casos.entrySet()) {
			String[] c = caso.getValue();
			// The Contrato case needs the input named contrato.pdf, next to contrato.txt; every
			// other family names its file after the key.
			Path entrada = caso.getKey().equals("Contrato") ? dir.resolve("contrato.pdf") : dir.resolve(caso.getKey() + ".pdf");
			pdf(entrada.getFileName().toString(), c[0], c[2]);
			// One output folder per family keeps each case's names checked apart from the others.
			Path destino = Files.createDirectories(dir.resolve("partes_" + caso.getKey()));
			// Termina num diálogo (HeadlessException, registrado pelo SincronizaThread) depois de gravar as partes
			rodar("split", entrada + "},{" + destino + "/},{1},{" + caso.getKey());
			// The key is the assertion message, so a failure names the family.
			assertEquals(c[0], textos(destino.resolve(c[1] + ".pdf")), caso.getKey());
			assertEquals(c[2], textos(destino.resolve(c[3] + ".pdf")), caso.getKey());
		}
	}

	/** Partes de 2 páginas nomeadas pela 1ª página de cada uma, a última com a sobra; sem nomes, o nome do PDF de entrada; zero páginas não grava nada. */
	@Test
	void splitEmPartesDeVariasPaginasESemNomes() throws Exception {
		Path destino = Files.createDirectories(dir.resolve("partes"));
		pdf("mala.pdf", "Matrícula: 11101 p1", "Matrícula: 11101 p2", "Matrícula: 11102 p1");
		// Two pages per part over three pages gives pages 1 and 2 in the first part, named from
		// page 1, and page 3 alone in the second.
		rodar("split", dir.resolve("mala.pdf") + "},{" + destino + "/},{2},{matricula");
		assertEquals("Matrícula: 11101 p1 Matrícula: 11101 p2", textos(destino.resolve("matricula_11101.pdf")));
		assertEquals("Matrícula: 11102 p1", textos(destino.resolve("matricula_11102.pdf")));
		// Mala-direta sem a coluna Aluno.Matricula; extensão em maiúsculas sem nome na página
		Files.writeString(dir.resolve("contrato.txt"), "Nome;Matricula\nAna;1\n", StandardCharsets.ISO_8859_1);
		// contrato.txt now lacks the Aluno.Matricula column, so the part falls back to the input
		// file name plus a three-digit counter.
		rodar("split", pdf("contrato.pdf", "C1") + "},{" + destino + "/},{1},{Contrato");
		rodar("split", pdf("FICHAS.PDF", "F1") + "},{" + destino + "/},{1},{Ficha");
		assertEquals("C1", textos(destino.resolve("contrato-001.pdf")));
		// The upper-case .PDF extension is removed from the part name, giving FICHAS-001.
		assertEquals("F1", textos(destino.resolve("FICHAS-001.pdf")));
		// Zero páginas por arquivo: nada a separar, nenhum arquivo vazio
		Path zero = Files.createDirectories(dir.resolve("zero"));
		// A page count of zero must write no file at all, not even an empty PDF.
		rodar("split", dir.resolve("contrato.pdf") + "},{" + zero + "/},{0},{Contrato");
		try (var arquivos = Files.list(zero)) {
			assertEquals(0, arquivos.count());
		}
	}

	private void rodar(String comando, String linha) throws Exception {
		// The file name is "<comando>_1.sql", rewritten on each call. It is written in ISO-8859-1
		// so that accented text in a field keeps the encoding the command reads.
		Path arquivo = Files.writeString(dir.resolve(comando + "_1.sql"), linha, StandardCharsets.ISO_8859_1);
		new SincronizaThread().run(arquivo.toString(), comando, "", "");
	}

	private Path pdf(String nome, String... paginas) throws Exception {
		Path arquivo = dir.resolve(nome);
		Document document = new Document();
		PdfWriter.getInstance(document, new FileOutputStream(arquivo.toFile()));
		document.open();
		for (String pagina : paginas) {
			// Every string gets its own page, so the pages read back match the arguments one for
			// one.
			document.newPage();
			document.add(new Paragraph(pagina));
		}
		document.close();
		return arquivo;
	}

	private static String textos(Path pdf) throws Exception {
		assertTrue(Files.exists(pdf), pdf + " não foi gravado");
		PdfReader reader = new PdfReader(pdf.toString());
		StringBuilder sb = new StringBuilder();
		// iText numbers pages from 1, so the loop runs to getNumberOfPages inclusive.
		for (int p = 1; p <= reader.getNumberOfPages(); p++) {
			sb.append(p > 1 ? " " : "").append(PdfTextExtractor.getTextFromPage(reader, p));
		}
		reader.close();
		return sb.toString();
	}
}
