/*
 * Runs two SQL migration scripts against one pooled connection, in a fixed order. Each script is
 * cut into statements at lines ending in a semicolon and run one by one; a failing statement is
 * logged and the script continues.
 */
package alvevio;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import org.slf4j.LoggerFactory;

/*
 * Lê os scripts SQL de migração e executa cada uma de suas instruções
 */

public class CriarTabelas implements AutoCloseable {

    private final static org.slf4j.Logger logger = LoggerFactory.getLogger(CriarTabelas.class);

    public void criar() throws IOException {
        logger.info("Iniciando criarTabelas");

        try (Connection connection = ConexaoPropertiesHikari.getConnection()) {
            logger.info("Lendo o arquivo SQL...");

            // The paths are relative to the working directory. A missing file throws IOException
            // out of criar, and the second script is then not run.
            executarScriptPorComandos(connection, Paths.get("db/migration/V1.1__Criar_Tabelas.sql"));
            executarScriptPorComandos(connection, Paths.get("db/migration/V1.2__Dados_Habilidades_BNCC.sql"));
            logger.info("Script executado com sucesso!");

        } catch (SQLException e) {
            // This catches connection and createStatement failures only, because errors from
            // individual statements are handled in executarComando.
            logger.error("Erro geral ao executar SQL: ", e);
        }

        logger.info("Finalizando criarTabelas");
    }

    /**
     * Lê o .sql linha a linha e encaminha cada comando cuja linha termina em {@code ;}
     * para {@link #executarComando}.
     */
    private void executarScriptPorComandos(Connection connection, Path path)
            throws IOException, SQLException {

        try (BufferedReader reader = Files.newBufferedReader(path, java.nio.charset.StandardCharsets.UTF_8);
                Statement stmt = connection.createStatement()) {

            StringBuilder comando = new StringBuilder(4096);
            String line;

            while ((line = reader.readLine()) != null) {
                // Lines, including comments and blank lines, pile up in comando until a line whose
                // trimmed end is a semicolon. For example, CREATE TABLE a ( / id int / ); runs as
                // one statement on the third line.
                comando.append(line).append('\n');
                String trimmed = line.trim();
                if (!trimmed.endsWith(";")) {
                    continue;
                }
                executarComando(stmt, comando);
            }

            // Text after the last semicolon is still executed, so a final statement without a
            // terminator is not lost.
            if (comando.length() > 0 && !comando.toString().trim().isEmpty()) {
                executarComando(stmt, comando);
            }
        }
    }

    private void executarComando(Statement stmt, StringBuilder comando) {
        String sql = comando.toString().trim();
        // The buffer is cleared before the empty checks, so the next statement always starts
        // fresh, even when this one is skipped.
        comando.setLength(0);
        if (sql.isEmpty()) {
            return;
        }
        // Only one trailing semicolon is removed before the text is passed to execute.
        if (sql.endsWith(";")) {
            sql = sql.substring(0, sql.length() - 1).trim();
        }
        if (sql.isEmpty()) {
            return;
        }

        try {
            stmt.execute(sql);
        } catch (SQLException e) {
            logger.error("Erro ao executar comando SQL:\n" + sql, e);
        }
    }

    @Override
    public void close() {
        logger.info("Recursos liberados em CriarTabelas.");
    }
}
