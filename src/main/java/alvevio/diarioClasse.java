/*
 * Reads a semicolon-separated ISO-8859-1 file of report filters. For each line it asks the server
 * for a report, downloads the PDF to a temporary file and opens it in the system viewer. The
 * server base URL comes from url_local in monitmen, read again for each line. The input file is
 * deleted after all lines are read.
 */
package alvevio;

import java.awt.Desktop;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.json.JSONArray;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import util.HttpUtil;

public class diarioClasse {

    private static final Logger logger = LoggerFactory.getLogger(diarioClasse.class);

    private static String URL_LOCAL;

    int professor;
    String etapa;
    int ano;
    int escola;
    int serieInicial;
    int serieFinal;
    String turno;
    int turmaInicial;
    int turmaFinal;
    String status;
    int discIni;
    int discFim;
    String StatusDisc;
    String NaEtapa;
    String post;
    String filepath;

    public void diarioClasse(String FILENAME) throws IOException {

        String[] campos = null;

        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(FILENAME), StandardCharsets.ISO_8859_1))) {
            String linha;

            while ((linha = reader.readLine()) != null) {
                // The -1 limit keeps trailing empty fields: "a;b;;" gives four fields, not two. A
                // short line or a non-number in a numeric slot throws out of the method, leaving
                // the file in place.
                campos = linha.split(";", -1);

                professor = Integer.parseInt(campos[0]);
                etapa = campos[1];
                ano = Integer.parseInt(campos[2]);
                escola = Integer.parseInt(campos[3]);
                serieInicial = Integer.parseInt(campos[4]);
                serieFinal = Integer.parseInt(campos[5]);
                turmaInicial = Integer.parseInt(campos[6]);
                turmaFinal = Integer.parseInt(campos[7]);
                turno = campos[8];
                status = campos[9];
                discIni = Integer.parseInt(campos[10]);
                discFim = Integer.parseInt(campos[11]);
                StatusDisc = campos[12];
                NaEtapa = campos[13];

                String URL_LOCAL = null;
                // The condition accepts every row, so the first row returned supplies url_local.
                try (Connection connection = ConexaoPropertiesHikari.getConnection(); PreparedStatement stmt = connection.prepareStatement("SELECT url_local FROM monitmen WHERE 1")) {

                    try (ResultSet rs = stmt.executeQuery()) {
                        if (rs.next()) {
                            URL_LOCAL = rs.getString("url_local");
                        } else {
                            logger.warn("Nenhum resultado encontrado na consulta SQL para 'monitmen'.");
                            // continue moves on to the next input line; try-with-resources still
                            // closes the result set, statement and connection.
                            continue;
                        }
                    }
                } catch (Exception e) {
                    logger.error("Erro inesperado ao consultar URL_LOCAL: ", e);
                    continue;
                }
                String post = URL_LOCAL + "/create_diarioclasseController.php?action=newPdfFilter&matricula=" + professor + "&etapa=" + etapa + "&qtdlinhas=0&filtro=" + ano + "-" + escola + "-" + serieInicial + "-" + serieFinal + "-" + turmaInicial + "-" + turmaFinal + "-" + turno + "-" + status + "-" + discIni + "-" + discFim + "-" + professor + "-" + StatusDisc + "-" + NaEtapa + "&cor_linha=1";
                try {
                    logger.info("Acessando: " + post);
                    String resposta = HttpUtil.executePostAndGetContent("diarioClasse", post);
                    JSONArray array = new JSONArray(resposta);
                    String urlStr = array.getString(0).replace("\\/", "/");
                    URL url = URI.create(urlStr).toURL();
                    InputStream in = url.openStream();
                    File tempPdf = File.createTempFile("diario_", ".pdf");
                    Files.copy(in, tempPdf.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    in.close();

                    // Abrir PDF temporário automaticamente no leitor padrão do sistema
                    if (Desktop.isDesktopSupported()) {
                        logger.info("Abrindo o Arquivo temporário: " + tempPdf.getAbsolutePath());
                        Desktop.getDesktop().open(tempPdf);
                    } else {
                        logger.warn("Desktop não suportado.");
                    }

                } catch (Exception ex) {
                    // A failure for one line is logged, and the loop continues with the next line.
                    logger.error("Erro ao executar diarioClasse: ", ex);
                }
            }
        }
        File fileTxt = new File(FILENAME);
        if (fileTxt.delete()) {
            logger.info(fileTxt.getName() + " foi deletado!");
        }
    }
}
