/*
 * Holds the contract number and seven monitmen settings as static fields that any code can read. A
 * setter stores its value directly. A getter whose field is still null, or 0 for the contract,
 * calls carregar, which reads the first row of computex and of monitmen in one synchronized pass
 * and fills only the fields still unset, so values given earlier through setters win. The load
 * runs at most once per process: if it fails or finds no row, those fields stay null or 0 and
 * later getters return them without querying again.
 */
package alvevio;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.slf4j.LoggerFactory;

/**
 * Valores de computex e monitmen compartilhados pela aplicação. O Main os define ao iniciar sem
 * argumentos; na linha de comando, o primeiro getter de um valor não definido lê as tabelas uma vez.
 */
public class ContextoGlobal {

	private static final org.slf4j.Logger logger = LoggerFactory.getLogger(ContextoGlobal.class);

	/**
	 * Set before the queries run, so even a failed load is not tried again; volatile makes the
	 * flag set by one thread visible to the others.
	 */
	private static volatile boolean carregado = false;
	private static int gContrato;
	private static String gMonitmen_pasta_leitura;
	private static String gMonitmen_url_interno;
	private static String gMonitmen_url_externo;
	private static String gMonitmen_url_local;
	private static String gMonitmen_socket_interno;
	private static String gMonitmen_socket_externo;
	private static String gMonitmen_caminho_bitmaps;

	/**
	 * Both queries share one pooled connection, and the try-with-resources closes the result sets,
	 * statements and connection in reverse order.
	 */
	private static synchronized void carregar() {
		if (carregado) {
			return;
		}
		carregado = true;
		try (Connection connection = ConexaoPropertiesHikari.getConnection();
				PreparedStatement stmtComputex = connection.prepareStatement("SELECT numero_contrato FROM computex LIMIT 1");
				ResultSet rsComputex = stmtComputex.executeQuery();
				PreparedStatement stmtMonitmen = connection.prepareStatement(
						"SELECT pasta_leitura, url_interno, url_externo, url_local, socket_interno, socket_externo, caminho_bitmaps FROM monitmen LIMIT 1");
				ResultSet rs = stmtMonitmen.executeQuery()) {
			// The zero check keeps a contract already given through setgContrato; with LIMIT 1 and
			// no ORDER BY, the database picks which row is read.
			if (gContrato == 0 && rsComputex.next()) {
				gContrato = rsComputex.getInt("numero_contrato");
			}
			if (rs.next()) {
				// Each field is filled only when still null, so a value set by the Main before a
				// getter ran is not overwritten by the table.
				if (gMonitmen_pasta_leitura == null) gMonitmen_pasta_leitura = rs.getString("pasta_leitura");
				if (gMonitmen_url_interno == null) gMonitmen_url_interno = rs.getString("url_interno");
				if (gMonitmen_url_externo == null) gMonitmen_url_externo = rs.getString("url_externo");
				if (gMonitmen_url_local == null) gMonitmen_url_local = rs.getString("url_local");
				if (gMonitmen_socket_interno == null) gMonitmen_socket_interno = rs.getString("socket_interno");
				if (gMonitmen_socket_externo == null) gMonitmen_socket_externo = rs.getString("socket_externo");
				if (gMonitmen_caminho_bitmaps == null) gMonitmen_caminho_bitmaps = rs.getString("caminho_bitmaps");
			}
		} catch (SQLException e) {
			// The error is only logged: callers of the getters then receive null or 0 instead of
			// an exception.
			logger.error("Erro ao carregar computex/monitmen: ", e);
		}
	}

	public static int getgContrato() {
		// A contract of 0 counts as unset; once the single load has run, a 0 result stays and each
		// call to carregar returns at once.
		if (gContrato == 0) carregar();
		return gContrato;
	}

	/**
	 * Not synchronized and with no load flag involved: a value set here is returned by
	 * getgContrato without any query, as long as it is not 0.
	 */
	public static void setgContrato(int contrato) {
		gContrato = contrato;
	}

	public static String getgMonitmen_pasta_leitura() {
		if (gMonitmen_pasta_leitura == null) carregar();
		return gMonitmen_pasta_leitura;
	}

	public static void setgMonitmen_pasta_leitura(String valor) {
		gMonitmen_pasta_leitura = valor;
	}

	public static String getgMonitmen_url_interno() {
		if (gMonitmen_url_interno == null) carregar();
		return gMonitmen_url_interno;
	}

	public static void setgMonitmen_url_interno(String valor) {
		gMonitmen_url_interno = valor;
	}

	public static String getgMonitmen_url_externo() {
		if (gMonitmen_url_externo == null) carregar();
		return gMonitmen_url_externo;
	}

	public static void setgMonitmen_url_externo(String valor) {
		gMonitmen_url_externo = valor;
	}

	public static String getgMonitmen_url_local() {
		if (gMonitmen_url_local == null) carregar();
		return gMonitmen_url_local;
	}

	public static void setgMonitmen_url_local(String valor) {
		gMonitmen_url_local = valor;
	}

	public static String getgMonitmen_socket_interno() {
		if (gMonitmen_socket_interno == null) carregar();
		return gMonitmen_socket_interno;
	}

	public static void setgMonitmen_socket_interno(String valor) {
		gMonitmen_socket_interno = valor;
	}

	public static String getgMonitmen_socket_externo() {
		if (gMonitmen_socket_externo == null) carregar();
		return gMonitmen_socket_externo;
	}

	public static void setgMonitmen_socket_externo(String valor) {
		gMonitmen_socket_externo = valor;
	}

	public static String getgMonitmen_caminho_bitmaps() {
		if (gMonitmen_caminho_bitmaps == null) carregar();
		return gMonitmen_caminho_bitmaps;
	}

	public static void setgMonitmen_caminho_bitmaps(String valor) {
		gMonitmen_caminho_bitmaps = valor;
	}
}
