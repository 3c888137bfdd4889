/*
 * Converts photos to 159x213 BMP images in a 3:4 ratio, either one file or every image in a
 * directory tree. Each path reads the image with ImageIO, undoes its EXIF orientation,
 * centre-crops it to 3:4, scales it into the fixed box as opaque RGB and writes a BMP.
 * processarImagens and processarImagem write the BMP beside the source, while
 * converterImagensParaBmp3x4 rebuilds the source tree under a destination folder and may skip BMPs
 * already there. No state is kept between calls.
 */
package image;

import com.drew.imaging.ImageMetadataReader;
import com.drew.metadata.Metadata;
import com.drew.metadata.exif.ExifIFD0Directory;

import alvevio.ContextoGlobal;

import java.awt.geom.AffineTransform;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import javax.imageio.ImageIO;

import net.coobird.thumbnailator.Thumbnails;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ImageCompressor3x4 implements AutoCloseable {

	private static final Logger logger = LoggerFactory.getLogger(ImageCompressor3x4.class);

	/**
	 * The file's first line, read as ISO-8859-1, names the directory; later lines are ignored, and
	 * a read failure, an empty file or a path that isn't an existing directory is logged without
	 * converting anything.
	 */
	public void processarImagens(String arquivoComCaminho) {

		String linha;
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(arquivoComCaminho),
				StandardCharsets.ISO_8859_1))) {

			linha = reader.readLine();

		} catch (IOException e) {
			logger.error("Erro ao ler o arquivo com o caminho do diretório", e);
			return;
		}

		// Arquivo vazio: nenhum caminho informado
		if (linha == null) {
			logger.error("Diretório inválido: {}", linha);
			return;
		}

		File diretorio = new File(linha);
		if (!diretorio.exists() || !diretorio.isDirectory()) {
			logger.error("Diretório inválido: {}", linha);
			return;
		}

		processarDiretorio(diretorio);
	}

	/**
	 * Recurses into every subdirectory; an unlistable directory (listFiles gives null) ends that
	 * branch, and an IOException on one file is logged before moving on to the next.
	 */
	private void processarDiretorio(File diretorio) {
		File[] arquivos = diretorio.listFiles();
		if (arquivos == null)
			return;

		for (File arquivo : arquivos) {
			if (arquivo.isDirectory()) {
				processarDiretorio(arquivo);
			} else if (isImagem(arquivo)) {
				try {
					// ImageIO.read gives null when no installed reader knows the format, so such a
					// file is skipped without a log line.
					BufferedImage img = ImageIO.read(arquivo);
					if (img != null) {
						logger.info("Convertendo para BMP (3x4): {}", arquivo.getAbsolutePath());

						// Orientation goes first because a quarter-turn swaps width and height,
						// which decides whether the crop trims columns or rows.
						img = corrigirOrientacaoExif(img, arquivo);
						img = cortarParaProporcao(img, 3, 4);

						// The input is already 3:4, so forcing the 159x213 box barely stretches it.
						BufferedImage imgRedimensionada = Thumbnails.of(img).forceSize(159, 213).imageType(BufferedImage.TYPE_INT_RGB).asBufferedImage();

						salvarComoBMP(imgRedimensionada, arquivo);
					}
				} catch (IOException e) {
					logger.error("Erro ao processar: " + arquivo.getAbsolutePath(), e);
				}
			}
		}
	}

	/**
	 * Centre-crops to the largest region of the given ratio. For 4000x3000 at 3:4, 1.333 > 0.75,
	 * so width becomes (int)(3000*0.75)=2250 and x=(4000-2250)/2=875, giving 2250x3000; a
	 * 3000x5000 image keeps its width, gets height 4000 and y=500. getSubimage shares pixels with
	 * the source instead of copying them.
	 */
	public static BufferedImage cortarParaProporcao(BufferedImage img, int larguraProporcional, int alturaProporcional) {
		int largura = img.getWidth();
		int altura = img.getHeight();

		float proporcaoDesejada = (float) larguraProporcional / alturaProporcional;
		float proporcaoAtual = (float) largura / altura;

		int novaLargura = largura;
		int novaAltura = altura;

		if (proporcaoAtual > proporcaoDesejada) {
			novaLargura = (int) (altura * proporcaoDesejada);
		} else {
			novaAltura = (int) (largura / proporcaoDesejada);
		}

		int x = (largura - novaLargura) / 2;
		int y = (altura - novaAltura) / 2;

		return img.getSubimage(x, y, novaLargura, novaAltura);
	}

	/**
	 * A final .jpg, .jpeg, .png or .webp, in any case, becomes .bmp in the same folder, so a.JPG
	 * is saved as a.bmp.
	 */
	public static void salvarComoBMP(BufferedImage imagem, File arquivoOriginal) throws IOException {
		String novoNome = arquivoOriginal.getAbsolutePath().replaceAll("(?i)\\.(jpg|jpeg|png|webp)$", ".bmp");
		File arquivoBMP = new File(novoNome);
		ImageIO.write(imagem, "bmp", arquivoBMP);
		logger.info("Salvo como: {}", arquivoBMP.getAbsolutePath());
	}

	public static boolean isImagem(File file) {
		String nome = file.getName().toLowerCase();
		return nome.endsWith(".jpg") || nome.endsWith(".jpeg") || nome.endsWith(".png") || nome.endsWith(".webp");
	}

	/**
	 * Same pipeline as the directory walk for a single path, but a missing file, a non-image
	 * extension or an unreadable image is each logged.
	 */
	public void processarImagem(String caminhoImagem) {
		File arquivo = new File(caminhoImagem);
		if (!arquivo.exists() || !isImagem(arquivo)) {
			logger.error("Arquivo invalido: {}", caminhoImagem);
			return;
		}

		try {
			BufferedImage img = ImageIO.read(arquivo);
			if (img == null) {
				logger.error("Nao foi possivel ler a imagem: {}", caminhoImagem);
				return;
			}

			img = corrigirOrientacaoExif(img, arquivo);
			logger.info("Convertendo para BMP (3x4): {}", arquivo.getAbsolutePath());

			img = cortarParaProporcao(img, 3, 4);
			BufferedImage imgRedimensionada = Thumbnails.of(img).forceSize(159, 213).imageType(BufferedImage.TYPE_INT_RGB).asBufferedImage();
			salvarComoBMP(imgRedimensionada, arquivo);

		} catch (IOException e) {
			logger.error("Erro ao processar imagem: {}", caminhoImagem, e);
		}
	}

	/**
	 * Boolean.parseBoolean is true only for "true" in any case, so an empty file or any other
	 * first line keeps existing BMPs.
	 */
	public void converterImagensParaBmp3x4(String FILENAME) {

		boolean sobrescrever = false;

		try (BufferedReader reader = new BufferedReader(
				new InputStreamReader(new FileInputStream(FILENAME), StandardCharsets.UTF_8))) {
			String linha = reader.readLine();
			if (linha != null) {
				sobrescrever = Boolean.parseBoolean(linha.trim());
			}
		} catch (IOException e) {
			logger.error("Erro ao ler arquivo de configuracao: {}", FILENAME, e);
			return;
		}

		// Uppercasing first lets any casing of TRANSF match; C:\app\transf becomes
		// C:\APP\IMAGENS\FOTOS.
		String origem = ContextoGlobal.getgMonitmen_pasta_leitura()//
				.toUpperCase()//
				.replace("TRANSF", "IMAGENS\\FOTOS");

		File dirOrigem = new File(origem);
		File dirDestino = new File(ContextoGlobal.getgMonitmen_caminho_bitmaps());

		if (!dirOrigem.exists() || !dirOrigem.isDirectory()) {
			logger.error("Diretorio de origem invalido: {}", origem);
			return;
		}

		if (!dirDestino.exists()) {
			dirDestino.mkdirs();
		}

		processarDiretorio(dirOrigem, dirOrigem, dirDestino, sobrescrever);
	}

	/**
	 * raizOrigem stays fixed through the recursion so each file's path is taken relative to the
	 * same root and the folder layout is repeated under destinoBase.
	 */
	private void processarDiretorio(File raizOrigem, File atualOrigem, File destinoBase, boolean sobrescrever) {
		File[] arquivos = atualOrigem.listFiles();
		if (arquivos == null)
			return;

		for (File arquivo : arquivos) {
			if (arquivo.isDirectory()) {
				processarDiretorio(raizOrigem, arquivo, destinoBase, sobrescrever);
			} else if (isImagem(arquivo)) {
				try {
					BufferedImage img = ImageIO.read(arquivo);
					if (img != null) {
						// Root C:\fotos and file C:\fotos\turma1\a.JPG give turma1/a.JPG, then
						// turma1/a.bmp under destinoBase.
						String caminhoRelativo = raizOrigem.toURI().relativize(arquivo.toURI()).getPath();
						String novoRelativo = caminhoRelativo.replaceAll("(?i)\\.(jpg|jpeg|png|webp)$", ".bmp");
						File arquivoDestino = new File(destinoBase, novoRelativo);

						arquivoDestino.getParentFile().mkdirs(); // Garante que o subdiretório exista

						if (arquivoDestino.exists() && !sobrescrever) {
							logger.info("Ignorado (ja existe): {}", arquivoDestino.getAbsolutePath());
							continue;
						}

						logger.info("Convertendo: {}", arquivo.getAbsolutePath());

						img = corrigirOrientacaoExif(img, arquivo);
						img = cortarParaProporcao(img, 3, 4);
						BufferedImage imgFinal = Thumbnails.of(img).forceSize(159, 213).imageType(BufferedImage.TYPE_INT_RGB).asBufferedImage();

						ImageIO.write(imgFinal, "bmp", arquivoDestino);
						logger.info("Salvo em: {}", arquivoDestino.getAbsolutePath());
					}
				} catch (IOException e) {
					logger.error("Erro ao processar: {}", arquivo.getAbsolutePath(), e);
				}
			}
		}
	}

	/**
	 * Missing EXIF data or orientation tag returns the image unchanged; any exception, including
	 * one thrown while building the transformed copy, is logged as a warning and also returns the
	 * original, so orientation never stops a conversion.
	 */
	private BufferedImage corrigirOrientacaoExif(BufferedImage img, File arquivo) {
		try {
			Metadata metadata = ImageMetadataReader.readMetadata(arquivo);
			ExifIFD0Directory directory = metadata.getFirstDirectoryOfType(ExifIFD0Directory.class);
			if (directory == null || !directory.containsTag(ExifIFD0Directory.TAG_ORIENTATION))
				return img;

			int orientacao = directory.getInt(ExifIFD0Directory.TAG_ORIENTATION);
			return aplicarTransformacao(img, orientacao);
		} catch (Exception e) {
			logger.warn("Nao foi possivel ler EXIF de: {}", arquivo.getName(), e);
			return img;
		}
	}

	/**
	 * Maps EXIF orientation 2 to 8 to an AffineTransform and draws through it with bilinear
	 * interpolation into a new image of the same type; 1 and unknown values return the input.
	 */
	private BufferedImage aplicarTransformacao(BufferedImage img, int orientacao) {
		int w = img.getWidth();
		int h = img.getHeight();
		AffineTransform transform = new AffineTransform();

		switch (orientacao) {
		case 1: // Normal
			return img;
		case 2: // Espelhado horizontal
			transform.scale(-1, 1);
			transform.translate(-w, 0);
			break;
		case 3: // Rotacionado 180 graus
			transform.translate(w, h);
			transform.rotate(Math.PI);
			break;
		case 4: // Espelhado vertical
			transform.scale(1, -1);
			transform.translate(0, -h);
			break;
		case 5: // Rotacionado 90 graus e espelhado
			transform.rotate(-Math.PI / 2);
			transform.scale(-1, 1);
			break;
		// Maps (x,y) to (h-y, x): for 4000x3000, (0,0) lands at (3000,0) and (4000,3000) at
		// (0,4000), filling the 3000x4000 canvas.
		case 6: // Rotacionado 90 graus
			transform.translate(h, 0);
			transform.rotate(Math.PI / 2);
			break;
		case 7: // Rotacionado 270 graus e espelhado
			transform.scale(-1, 1);
			transform.translate(-h, 0);
			transform.translate(0, w);
			transform.rotate(3 * Math.PI / 2);
			break;
		case 8: // Rotacionado 270 graus
			transform.translate(0, w);
			transform.rotate(-Math.PI / 2);
			break;
		default:
			return img;
		}

		// Values 5 to 8 are quarter turns, so the canvas swaps width and height.
		boolean rotacao90 = orientacao >= 5;
		int novaLargura = rotacao90 ? h : w;
		int novaAltura = rotacao90 ? w : h;

		BufferedImage resultado = new BufferedImage(novaLargura, novaAltura, img.getType());
		AffineTransformOp op = new AffineTransformOp(transform, AffineTransformOp.TYPE_BILINEAR);
		op.filter(img, resultado);
		return resultado;
	}

	/**
	 * Nothing is held, so close only logs; it exists for try-with-resources.
	 */
	@Override
	public void close() {
		logger.info("Recursos liberados em ImageCompressor3x4.");
	}
}
