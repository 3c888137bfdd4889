/*
 * Lazily builds one shared HikariCP pool for a MySQL database and lends connections from it
 * through getConnection. The first call to getDataSource reads alvevio.properties from the working
 * directory, decrypts the key with CryptoUtil, fills a HikariConfig and keeps the resulting pool
 * in a static field that every later call reuses.
 */
package alvevio;

import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

import org.slf4j.LoggerFactory;

import util.CryptoUtil;

/**
 * Um único pool Hikari para o banco da escola, configurado pelo alvevio.properties da pasta de
 * trabalho (host, user, key cifrada e database). O pool é criado no primeiro uso.
 */
public class ConexaoPropertiesHikari {

	private static final org.slf4j.Logger logger = LoggerFactory.getLogger(ConexaoPropertiesHikari.class);

	private static HikariDataSource dataSource;

	public static Connection getConnection() throws SQLException {
		return getDataSource().getConnection();
	}

	/**
	 * Synchronized so that two threads making the first call at once still build only one pool; if
	 * building fails, dataSource stays null and the next call reads the file again.
	 */
	static synchronized HikariDataSource getDataSource() throws SQLException {
		if (dataSource == null) {
			try (InputStream input = new FileInputStream("alvevio.properties")) {
				Properties props = new Properties();
				props.load(input);
				String key = props.getProperty("key");
				// A missing or blank key is passed to setPassword unchanged, without decryption.
				if (key != null && !key.isBlank()) {
					key = CryptoUtil.decrypt(key);
				}
				HikariConfig config = new HikariConfig();
				config.setDriverClassName("com.mysql.cj.jdbc.Driver");
				config.setJdbcUrl("jdbc:mysql://" + props.getProperty("host") + "/" + props.getProperty("database"));
				config.setUsername(props.getProperty("user"));
				config.setPassword(key);
				config.setMaximumPoolSize(20);
				// With no idle minimum the pool may shrink to zero connections when unused, while
				// at most 20 can be open at once.
				config.setMinimumIdle(0);
				config.setPoolName("HikariPool-Alvevio");
				dataSource = new HikariDataSource(config);
				logger.info("Pool de conexões criado para {}", config.getJdbcUrl());
			} catch (IOException | RuntimeException e) {
				// Wrapping I/O and runtime failures, such as a decryption error or a pool that
				// cannot start, lets callers handle one SQLException type with the cause attached.
				throw new SQLException("Não foi possível criar o pool de conexões: " + e.getMessage(), e);
			}
		}
		return dataSource;
	}
}
