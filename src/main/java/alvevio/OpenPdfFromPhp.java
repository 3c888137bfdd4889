/*
 * Downloads PDFs listed in a command file and can show them. Processar reads each line and
 * resolves a base URL, either from the argument or, when that is blank, from buscarUrlLocalBanco.
 * It posts the base plus the line's first field and takes the first string of the JSON array
 * answer as the PDF address. That content is copied into a new temp file; a failing line is logged
 * and the next line is tried.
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
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.json.JSONArray;
import org.slf4j.LoggerFactory;

import util.HttpUtil;

/**
 * AutoCloseable only so callers can use try-with-resources; close has nothing to release.
 */
public class OpenPdfFromPhp implements AutoCloseable {

    private static final org.slf4j.Logger logger = LoggerFactory.getLogger(OpenPdfFromPhp.class);

    private String post;
    private String resposta;
    private String comando;
    private String nomeArquivo;

    // iOpen == 1 abre o PDF com o leitor padrão do sistema operacional
    public void Processar(String FILENAME, int iOpen, String URL_LOCAL) throws IOException {
        String[] campos = null;
        // A null or blank argument falls back to the url_local column; that lookup returns null
        // when no row exists or the query fails.
        if (URL_LOCAL == null || URL_LOCAL.isBlank()) {
            URL_LOCAL = buscarUrlLocalBanco();
        }

        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(FILENAME), java.nio.charset.StandardCharsets.ISO_8859_1))) {
            String linha;
            while ((linha = reader.readLine()) != null) {
                // Limit -1 keeps trailing empty fields; only the first field is used, so a line
                // with no ';' is used whole.
                campos = linha.split(";", -1);
                comando = campos[0];
                post = URL_LOCAL + comando;

                try {
                    logger.info("Acessando:" + post);
                    resposta = HttpUtil.executePostAndGetContent("OpenPdfFromPhp", post);
                    logger.info("DesktopSupported():" + Desktop.isDesktopSupported() + " Open:" + iOpen);
                    JSONArray array = new JSONArray(resposta);
                    String urlStr = array.getString(0).replace("\\/", "/"); // Corrige a URL removendo as barras invertidas extras
                    URL url = URI.create(urlStr).toURL();
                    InputStream in = url.openStream();

                    // Cria um arquivo temporário dentro da pasta padrão de temporários do sistema operacional.
                    File tempPdf = File.createTempFile("OpenPdf_", ".pdf");

                    // REPLACE_EXISTING is required because createTempFile has already created the
                    // empty target; without it Files.copy would throw FileAlreadyExistsException.
                    Files.copy(
                            in,
                            tempPdf.toPath(),
                            StandardCopyOption.REPLACE_EXISTING);
                    in.close();
                    //Abre o arquivo com o leitor padrão do sistema operacional
                    if (Desktop.isDesktopSupported() && iOpen == 1) {
                        logger.info("Abrindo o Arquivo temporário: " + tempPdf.getAbsolutePath());
                        Desktop.getDesktop().open(tempPdf);
                    } else {
                        // Also reached when iOpen is not 1; the PDF then just stays saved in the
                        // temp folder.
                        logger.warn("Desktop não suportado.");
                    }
                } catch (Exception ex) {
                    // Catching per line keeps a bad response, URL or download from stopping the
                    // remaining lines.
                    logger.error("Erro: ", ex);
                }
            }
        }
        // Exclui o arquivo
        File fileTxt = new File(FILENAME);
        // Not reached if opening or reading the command file throws, so that file then stays in
        // place.
        if (fileTxt.delete()) {
            logger.info("{} foi deletado!", fileTxt.getName());
        }
    }

    private String buscarUrlLocalBanco() {
        String urlLocal = null;
        // Only the first row of the result is used, and the url_local column is read by name.
        try (Connection connection = alvevio.ConexaoPropertiesHikari.getConnection(); PreparedStatement selectMonitMenStmt = connection.prepareStatement("SELECT url_local FROM `monitmen` WHERE 1"); ResultSet rsMonitMen = selectMonitMenStmt.executeQuery()) {
            if (rsMonitMen.next()) {
                urlLocal = rsMonitMen.getString("url_local");
            }
        } catch (Exception e) {
            logger.error("Erro durante a consulta rsMonitMen: ", e);
        }
        return urlLocal;
    }

    @Override
    public void close() {
        logger.info("Recursos liberados em OpenPdfFromPhp.");
    }

}
