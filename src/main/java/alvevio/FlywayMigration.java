/*
 * Runs Flyway over the shared Hikari pool, using the SQL scripts under db/migration in the working
 * directory. Any failure, including a pool that cannot start, is logged and not thrown, so the
 * caller continues.
 */
package alvevio;

import java.sql.SQLException;

import org.flywaydb.core.Flyway;
import org.slf4j.LoggerFactory;

/** Migra o banco com os scripts de db/migration da pasta de trabalho. */
public class FlywayMigration {

	private static final org.slf4j.Logger logger = LoggerFactory.getLogger(FlywayMigration.class);

	public static void migrateDatabase() {
		try {
			// baselineOnMigrate with version 0 lets a schema that has no Flyway history start at
			// 0, so every versioned script above 0 still runs.
			Flyway flyway = Flyway.configure()
					.dataSource(ConexaoPropertiesHikari.getDataSource())
					.locations("filesystem:db/migration")
					.baselineOnMigrate(true)
					.baselineVersion("0")
					.load();
			logger.info("Migrações aplicadas: {}", flyway.migrate().migrationsExecuted);
		} catch (SQLException | RuntimeException e) {
			logger.error("Erro ao migrar o banco: ", e);
		}
	}
}
