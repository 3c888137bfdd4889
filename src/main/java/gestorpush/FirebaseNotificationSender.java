/*
 * Reads the due notes in id order, turns ten columns of each row into a JSON object and posts it
 * to the push controller. Each note is sent to url_interno first; only if that call throws is
 * url_externo tried. Whatever HTTP status comes back, success or error, is written to
 * notes.response, so that note leaves the pending query for good. A note that fails on both URLs
 * keeps a null response and is picked up again on the next run.
 */
package gestorpush;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Duration;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import alvevio.ConexaoPropertiesHikari;
import alvevio.http.HttpClientFactory;

/**
 * Envia as notas pendentes da tabela notes (sem resposta e com data_agendamento alcançada) ao
 * serviço de push do sistema web, pelo url_interno e, se ele não responder, pelo url_externo. O
 * status HTTP recebido fica em notes.response (404: o token do aparelho não existe mais).
 */
public class FirebaseNotificationSender {

	private static final Logger logger = LoggerFactory.getLogger(FirebaseNotificationSender.class);

	/**
	 * These names are both the result set columns read and the JSON keys sent, so adding a field
	 * means adding it here and to SQL_PENDENTES.
	 */
	private static final String[] COLUNAS = { "tipo", "message", "token", "codigo_contrato", "matricula", "sis_operacional",
			"quantidade", "link", "recado_recnum", "imagem" };

	private static final String SQL_PENDENTES = """
			SELECT id, tipo, message, token, codigo_contrato, matricula, sis_operacional, quantidade, link, recado_recnum, imagem
			FROM notes
			WHERE response IS NULL AND data_agendamento <= NOW()
			ORDER BY id
			""";

	public void enviarNotificacoes(String urlInterno, String urlExterno) throws SQLException {
		int enviadas = 0;
		// The update statement uses the same connection while the select result is still open; a
		// SQLException from either one ends the loop and is thrown, skipping the final count log.
		try (Connection connection = ConexaoPropertiesHikari.getConnection();
				PreparedStatement select = connection.prepareStatement(SQL_PENDENTES);
				PreparedStatement update = connection.prepareStatement("UPDATE notes SET response = ? WHERE id = ?");
				ResultSet rs = select.executeQuery()) {
			while (rs.next()) {
				JSONObject nota = new JSONObject();
				for (String coluna : COLUNAS) {
					// org.json drops a key whose value is null, so a null column is left out of
					// the JSON instead of being sent as null.
					nota.put(coluna, rs.getObject(coluna));
				}
				int status;
				try {
					status = enviar(urlInterno, nota);
				} catch (Exception e) {
					logger.warn("Falha no envio pelo url_interno {}: {}. Tentando o url_externo.", urlInterno, e.getMessage());
					try {
						status = enviar(urlExterno, nota);
					} catch (Exception ex) {
						logger.error("Erro ao enviar a notificação {}: ", rs.getInt("id"), ex);
						// Skips the update, so response stays null and the note is retried on the
						// next call.
						continue;
					}
				}
				update.setInt(1, status);
				update.setInt(2, rs.getInt("id"));
				update.executeUpdate();
				enviadas++;
			}
		}
		logger.info("Notificações enviadas: {}", enviadas);
	}

	private int enviar(String url, JSONObject nota) throws IOException, InterruptedException {
		HttpRequest request = HttpRequest.newBuilder(URI.create(url + "/pushController.php?action=enviarNotificacao"))
				.timeout(Duration.ofSeconds(30))
				.header("Content-Type", "application/json")
				.POST(HttpRequest.BodyPublishers.ofString(nota.toString()))
				.build();
		// Only the status code matters, so the response body is discarded; each request waits up
		// to 30 seconds on top of the client's 10-second connect timeout.
		return HttpClientFactory.getHttpClient().send(request, HttpResponse.BodyHandlers.discarding()).statusCode();
	}
}
