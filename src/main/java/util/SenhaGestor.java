/*
 * Reads data_limite from the first computex row and throws IllegalStateException when there is no
 * row, the date is null, or it is before today. The connection is closed before the check, and
 * today's date still counts as valid.
 */
package util;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;

import org.slf4j.LoggerFactory;

import alvevio.ConexaoPropertiesHikari;

/** Verifica a data limite da licença (computex.data_limite). */
public class SenhaGestor {

	private static final org.slf4j.Logger logger = LoggerFactory.getLogger(SenhaGestor.class);

	public static void verificarLimite() throws SQLException {
		// Stays null when computex is empty, and that case fails the check below.
		Date limite = null;
		try (Connection connection = ConexaoPropertiesHikari.getConnection();
				PreparedStatement stmt = connection.prepareStatement("SELECT data_limite FROM computex LIMIT 1");
				ResultSet rs = stmt.executeQuery()) {
			if (rs.next()) {
				limite = rs.getDate("data_limite");
			}
		}
		// isBefore is strict: a limit equal to today passes, and yesterday fails. The message
		// shows "null" when no date was found.
		if (limite == null || limite.toLocalDate().isBefore(LocalDate.now())) {
			throw new IllegalStateException("Data limite expirada: " + limite);
		}
		logger.info("Data limite válida até {}", limite);
	}
}
