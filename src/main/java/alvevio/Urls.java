/*
 * Refreshes the internal and external URLs stored locally from a remote HTTP service. The contract
 * number is read from computex and the output folder from monitmen. The service is queried with a
 * GET, and the first element of its JSON array supplies both URLs. Those values are written to a
 * five-line file in that folder and then stored in every monitmen row. A missing contract, a
 * non-200 status or an empty array ends the run without writing anything.
 */
package alvevio;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Duration;

import org.json.JSONArray;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Consulta no servidor remoto e salva no banco local de dados
 */
public class Urls {

    private static final Logger logger = LoggerFactory.getLogger(Urls.class);

    /**
     * Lê o numero_contrato do banco local, consulta url_interno e url_externo no
     * servidor, grava o arquivo einternet.499 e atualiza a tabela monitmen com os
     * dados recebidos.
     */
    public void AtualizarUrlEsistema() {
        // novos receives the number of monitmen rows changed by the update; it is not used
        // afterward.
        int numero_contrato = 0;
        int novos = 0;
        String url_interno = "";
        String url_externo = "";
        String caminho = "";

        try (Connection connection = ConexaoPropertiesHikari.getConnection();
             Statement stm = connection.createStatement()) {

            // Only the first row is used. With no contract, the method returns before any HTTP
            // call or file write.
            try (ResultSet resContrato = stm.executeQuery("SELECT numero_contrato FROM computex");) {
                if (resContrato.next()) {
                    numero_contrato = resContrato.getInt(1);
                } else {
                    return; // Se não houver resultado, sair do método
                }
            }

            // If monitmen has no row, caminho stays empty and the file is created relative to the
            // working directory.
            try (ResultSet resCaminho = stm.executeQuery("SELECT pasta_leitura FROM monitmen WHERE 1");) {
                if (resCaminho.next()) {
                    caminho = resCaminho.getString(1);
                }
            }

            HttpClient client = HttpClient.newHttpClient();
            // The builder's default method is GET, and the request is abandoned if the service
            // does not answer within 15 seconds.
            HttpRequest request = HttpRequest.newBuilder()
                    .uri(URI.create("http://servidor-contratos.example/urls/controller.php?action=getUrlsID&codigo=" + numero_contrato))
                    .timeout(Duration.ofSeconds(15))
                    .header("Content-Type", "application/json")
                    .build();

            try {
                HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());

                if (response.statusCode() == 200) {
                    String responseBody = response.body();

                    // The body must be a JSON array. Only its first object is read, and it has to
                    // contain both keys.
                    JSONArray ja = new JSONArray(responseBody);
                    if (ja.length() > 0) {
                        url_interno = ja.getJSONObject(0).getString("url_interno");
                        url_externo = ja.getJSONObject(0).getString("url_externo");

                        // caminho is prefixed directly to the file name, so the stored folder
                        // value must already end with a path separator.
                        File fArqEx = new File(caminho + "einternet.499");
                        try (FileWriter fwArq = new FileWriter(fArqEx)) {

                            // Five CRLF-terminated lines: two zeros, the ATUALIZA_IP marker, then
                            // the internal and external URL. The file is written before the table
                            // update, so a failing update still leaves the file in place.
                            fwArq.write("0\r\n");
                            fwArq.write("0\r\n");
                            fwArq.write("ATUALIZA_IP\r\n");
                            fwArq.write(url_interno + "\r\n");
                            fwArq.write(url_externo + "\r\n");
                        }
                        // With no WHERE clause, every monitmen row receives the same pair of URLs.
                        String update = "UPDATE monitmen SET " + "url_interno=?, " + "url_externo=?";
                        try (PreparedStatement updateStmt = connection.prepareStatement(update)) {
                            updateStmt.setString(1, url_interno);
                            updateStmt.setString(2, url_externo);
                            novos = updateStmt.executeUpdate();
                        }
                        logger.info("AtualizarUrlEsistema {} ", update);
                    } else {
                        logger.warn("O array JSON retornou vazio para o contrato: " + numero_contrato);
                    }
                } else {
                    logger.error("Erro: Resposta HTTP com status code: " + response.statusCode());
                }
                
            } catch (IOException | InterruptedException e) {
                // A network failure or interrupt is only logged, and the table is left unchanged.
                logger.error("Erro durante a operação: ", e);
            }

        } catch (SQLException ex) {
            // SQL errors while reading the contract or folder, or during the update, end the
            // method with only a log entry.
            logger.error("Erro: ", ex);
        }
    }
}
