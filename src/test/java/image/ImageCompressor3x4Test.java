/*
 * Exercises the image conversion behind the "imagens" and "bmp3x4" commands of SincronizaThread,
 * and ImageCompressor3x4.processarImagem called directly. Each test builds fixtures with foto and
 * png, runs the conversion, then checks three things: the source JPEG bytes are unchanged, every
 * BMP is 159x213, and the landscape JPEG came out upright. The bmp3x4 test changes static
 * ContextoGlobal paths that other code reads, so it saves them first and puts them back in
 * finally.
 */
package image;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import alvevio.ContextoGlobal;
import alvevio.SincronizaThread;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.concurrent.ThreadLocalRandom;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Comandos imagens e bmp3x4 e a foto avulsa: BMPs 3x4 com a orientação EXIF aplicada, sem sobrescrever a foto. */
class ImageCompressor3x4Test {

	@TempDir
	Path dir;

	@Test
	void imagensConverteAPastaESubpastas() throws Exception {
		// foto returns the exact bytes it wrote, so the later byte comparison proves the
		// conversion left the source file untouched.
		byte[] jpg = foto(Files.createDirectories(dir.resolve("fotos/turma")).resolve("FOTO.JPG"));
		png(dir.resolve("fotos/transparente.png"));
		// The command file holds only the folder to convert; the BMP sits beside the photo in the
		// subfolder, so the folder is walked recursively.
		Path arquivo = Files.writeString(dir.resolve("imagens_1.sql"), dir.resolve("fotos") + "\n");
		new SincronizaThread().run(arquivo.toString(), "imagens", "", "");
		assertArrayEquals(jpg, Files.readAllBytes(dir.resolve("fotos/turma/FOTO.JPG")));
		assertBmpEmPe(dir.resolve("fotos/turma/FOTO.bmp"));
		// The PNG is already portrait and mostly transparent, so only its size is checked, not its
		// colours.
		assertBmp(dir.resolve("fotos/transparente.bmp"));
	}

	@Test
	void fotoAvulsaViraBmpAoLado() throws Exception {
		byte[] jpg = foto(dir.resolve("Aluno.JPEG"));
		new ImageCompressor3x4().processarImagem(dir.resolve("Aluno.JPEG").toString());
		assertArrayEquals(jpg, Files.readAllBytes(dir.resolve("Aluno.JPEG")));
		assertBmpEmPe(dir.resolve("Aluno.bmp"));
	}

	@Test
	void bmp3x4GravaNaPastaDosBitmapsSemSobrescrever() throws Exception {
		// pasta_leitura é posta em maiúsculas e TRANSF vira IMAGENS\FOTOS: uma pasta relativa ao diretório de trabalho
		String base = "BMP3X4_" + ThreadLocalRandom.current().nextInt(1_000_000);
		// On a file system whose separator is '/', the backslash stays inside one directory name,
		// matching the text derived from base + "/transf".
		Path origem = Files.createDirectories(Path.of(base, "IMAGENS\\FOTOS", "turma"));
		String leitura = ContextoGlobal.getgMonitmen_pasta_leitura(), bitmaps = ContextoGlobal.getgMonitmen_caminho_bitmaps();
		try {
			ContextoGlobal.setgMonitmen_pasta_leitura(base + "/transf");
			ContextoGlobal.setgMonitmen_caminho_bitmaps(dir.resolve("bitmaps").toString());
			foto(origem.resolve("FOTO.JPG"));
			png(origem.resolve("existente.png"));
			// A PNG named existente would produce existente.bmp here, so this pre-written file
			// checks that an existing bitmap is kept.
			Path existente = Files.createDirectories(dir.resolve("bitmaps/turma")).resolve("existente.bmp");
			Files.writeString(existente, "antigo");
			Path arquivo = Files.writeString(dir.resolve("bmp3x4_1.sql"), "false\n");
			new SincronizaThread().run(arquivo.toString(), "bmp3x4", "", "");
			assertBmpEmPe(dir.resolve("bitmaps/turma/FOTO.bmp"));
			assertEquals("antigo", Files.readString(existente));
		} finally {
			ContextoGlobal.setgMonitmen_pasta_leitura(leitura);
			ContextoGlobal.setgMonitmen_caminho_bitmaps(bitmaps);
			// Reverse order lists children before their parent, so each directory is already empty
			// when it is deleted.
			try (var arquivos = Files.walk(Path.of(base))) {
				arquivos.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
			}
		}
	}

	/** JPEG deitado (esquerda vermelha, direita azul) com EXIF orientação 6: em pé, o vermelho fica em cima. */
	private static byte[] foto(Path arquivo) throws Exception {
		BufferedImage img = new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(Color.RED);
		// Left half red and right half blue on a 400x300 canvas, so only a correct rotation puts
		// red on top.
		g.fillRect(0, 0, 200, 300);
		g.setColor(Color.BLUE);
		g.fillRect(200, 0, 200, 300);
		g.dispose();
		ByteArrayOutputStream saida = new ByteArrayOutputStream();
		ImageIO.write(img, "jpg", saida);
		byte[] jpeg = saida.toByteArray();
		// APP1 Exif, TIFF big-endian com uma entrada: 0x0112 (Orientation), SHORT, 1, valor 6
		byte[] exif = { (byte) 0xFF, (byte) 0xE1, 0, 34, 'E', 'x', 'i', 'f', 0, 0, 'M', 'M', 0, 42, 0, 0, 0, 8, 0, 1, 1, 0x12, 0, 3, 0, 0,
				0, 1, 0, 6, 0, 0, 0, 0, 0, 0 };
		ByteArrayOutputStream comExif = new ByteArrayOutputStream();
		// The first two bytes are the JPEG SOI marker, so the APP1 segment goes straight after it
		// and before every other segment.
		comExif.write(jpeg, 0, 2);
		comExif.write(exif);
		comExif.write(jpeg, 2, jpeg.length - 2);
		Files.write(arquivo, comExif.toByteArray());
		return comExif.toByteArray();
	}

	private static void png(Path arquivo) throws Exception {
		BufferedImage img = new BufferedImage(300, 400, BufferedImage.TYPE_INT_ARGB);
		// A new ARGB image starts fully transparent, so only this one pixel is opaque green.
		img.setRGB(10, 10, 0xFF00FF00);
		ImageIO.write(img, "png", arquivo.toFile());
	}

	private static BufferedImage assertBmp(Path bmp) throws Exception {
		assertTrue(Files.exists(bmp), bmp + " não foi gravado");
		BufferedImage img = ImageIO.read(bmp.toFile());
		// 159x213 is close to 3:4 (159*4 = 636 and 213*3 = 639).
		assertEquals(159, img.getWidth());
		assertEquals(213, img.getHeight());
		return img;
	}

	private static void assertBmpEmPe(Path bmp) throws Exception {
		BufferedImage img = assertBmp(bmp);
		// Sampling at y 30 and y 180 of the 213 rows hits the upper and lower halves. The 200
		// threshold allows for colour lost to JPEG compression and scaling.
		assertTrue(new Color(img.getRGB(80, 30)).getRed() > 200, "em cima deveria ser vermelho");
		assertTrue(new Color(img.getRGB(80, 180)).getBlue() > 200, "embaixo deveria ser azul");
	}
}
