/*
 * Exports one pending entry of the sincronizar queue table per call to a windows-1252 file under
 * ../Data/importar, and records its name in WSFiles.txt. consultar takes the lowest-id entry with
 * sincronizado 0, marks it 8 and checks its table name against the allowed set. It then hands the
 * entry to exportarRegistro, which writes the row, converts the file and sets the entry to 1, or
 * to 9 when the row is gone. The file atualiza.txt works as a lock: consultar writes it after
 * taking an entry and returns early while it exists. chamaVD7 launches Gestor.vbs through
 * wscript.exe without waiting for it.
 */
package alvevio;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SincronizarGestorFromSql implements AutoCloseable {

    private static final Logger logger
            = LoggerFactory.getLogger(SincronizarGestorFromSql.class);

    /**
     * exportarRegistro puts the table name into its SQL text, since identifiers cannot be bound as
     * parameters. Only these two names get there.
     */
    private static final Set<String> TABELAS_PERMITIDAS
            = Set.of("alunos", "matrics");

    public void consultar() {

        // ==========================================================
        // CONTROLE EXCLUSIVO POR ARQUIVO
        // ==========================================================
        File arquivoAtualiza = new File("../Data/importar/atualiza.txt");

        // Nothing in this class deletes the file, so every call stays idle until it is removed
        // elsewhere.
        if (arquivoAtualiza.exists()) {
            logger.info("Arquivo atualiza.txt encontrado. Processo anterior ainda em execução. Sincronização ignorada.");
            return;
        }

        logger.info("Iniciando sincronizacao");

        boolean atualiza = false;

        // LIMIT 1 means the loop below runs at most once per call.
        String sqlFila = """
            SELECT id, tabela, chave, id_tabela, operacao
            FROM sincronizar
            WHERE sincronizado = 0
            ORDER BY id
            LIMIT 1
        """;

        // The query's statement and result set stay open while the entry is updated through the
        // same connection.
        try (Connection connection = ConexaoPropertiesHikari.getConnection(); PreparedStatement stmtFila = connection.prepareStatement(sqlFila); ResultSet rsFila = stmtFila.executeQuery()) {

            while (rsFila.next()) {
                atualiza = true;
                long idSync = rsFila.getLong("id");
                String tabela = rsFila.getString("tabela");
                String chave = rsFila.getString("chave");
                long idTabela = rsFila.getLong("id_tabela");
                String operacao = rsFila.getString("operacao");

                // The entry is marked before any check, so it is no longer sincronizado 0 and the
                // next call will not take it again, even if the export fails.
                marcarProcessando(connection, idSync);

                logger.info("Processando sincronizacao id={}, tabela={}, registro={}, chave{}",
                        idSync, tabela, idTabela, chave);

                if (!TABELAS_PERMITIDAS.contains(tabela)) {
                    logger.error("Tabela nao permitida: {}", tabela);
                    // marcarErro only sets updated, so the entry stays at 8. An SQLException from
                    // it goes to the outer catch.
                    marcarErro(connection, idSync);
                    continue;
                }

                try {

                    exportarRegistro(connection, idSync, tabela, idTabela, operacao, chave);

                    // The name is built the same way as exportarRegistro's .ansi file; for
                    // example, alunos, 42 and 7 give "alunos_42_7.ansi". It is appended even when
                    // exportarRegistro found no row and wrote no file.
                    adicionarDados(tabela + "_" + idTabela + "_" + idSync + ".ansi");

                } catch (Exception ex) {
                    logger.error("Erro ao sincronizar id {}", idSync, ex);
                    marcarErro(connection, idSync);
                }
            }

            // atualiza is true whenever an entry was taken, including one rejected for its table
            // name, so the lock is written in that case too.
            if (atualiza) {
                String sAtualiza = "../Data/importar/atualiza.txt";
                // Only the existence of this file is checked; its text does not matter.
                try (BufferedWriter writerAtualiza = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(sAtualiza)))) {

                    writerAtualiza.write("processando");

                } catch (IOException ex) {
                    System.getLogger(SincronizarGestorFromSql.class.getName()).log(System.Logger.Level.ERROR, (String) null, ex);
                }
            }

        } catch (SQLException ex) {
            logger.error("Erro geral sincronizacao", ex);
        }

        logger.info("Finalizando sincronizacao");
    }

    /**
     * Writes the chave line, then every column followed by ';' with nulls left empty. For example,
     * id 5, nome null, ativo 1 gives "5;;1;". With no matching row nothing is written and the
     * entry is set to 9 with the table and id in erro. The operacao value is only logged.
     */
    private void exportarRegistro(
            Connection connection,
            long idSync,
            String tabela,
            long idTabela,
            String operacao,
            String chave) throws SQLException, IOException {

        String sql = "SELECT * FROM " + tabela + " WHERE id = ?";

        try (PreparedStatement stmt = connection.prepareStatement(sql)) {

            stmt.setLong(1, idTabela);

            try (ResultSet rs = stmt.executeQuery()) {
                ResultSetMetaData meta = rs.getMetaData();
                int colunas = meta.getColumnCount();

                // With no row, the entry is set to 9, and the loop below never runs.
                if (!rs.isBeforeFirst()) {
                    marcarRegistroNaoEncontrado(connection, idSync, "Registro nao encontrado: " + tabela + " id=" + idTabela);
                }

                while (rs.next()) {

                    StringBuilder linha = new StringBuilder();

                    for (int i = 1; i <= colunas; i++) {
                        Object valor = rs.getObject(i);
                        linha.append(valor != null ? valor : "");
                        linha.append(";");
                    }

                    logger.info("EXPORT {} -> {}", operacao, linha);

                    // For example, table alunos, id 42 and queue entry 7 give
                    // ../Data/importar/alunos_42_7.txt. An existing file of that name is
                    // overwritten.
                    String sArquivoDestino = "../Data/importar/" + tabela + "_" + idTabela + "_" + idSync + ".txt";

                    // FileWriter uses the platform default charset, while converterParaANSI reads
                    // this file as UTF-8.
                    try (BufferedWriter writer = new BufferedWriter(new FileWriter(sArquivoDestino))) {

                        writer.write(chave);
                        writer.newLine();

                        writer.write(linha.toString());
                        writer.newLine();
                    }

                    // Converte o novo arquivo txt paro ANSI
                    String sArquivoAnsi = sArquivoDestino.replace(".txt", ".ansi");
                    // replace changes every ".txt" in the path, but the fixed folder and the
                    // allowed table names contain none, so only the suffix changes.
                    converterParaANSI(sArquivoDestino, sArquivoAnsi);

                    // deleta arquivo em UTF8
                    new File(sArquivoDestino).delete();

                    logger.info("Arquivo exportado {}", sArquivoAnsi);

                    // The entry is marked 1 even when converterParaANSI logged an error, because
                    // that method does not throw.
                    marcarSincronizado(connection, idSync);

                }

            }
        }
    }

    /**
     * Moves the entry off 0, the only value consultar selects, so it is not taken twice.
     */
    private void marcarProcessando(Connection connection, long idSync)
            throws SQLException {

        String sql = """
            UPDATE sincronizar
            SET sincronizado = 8,
                updated = NOW()
            WHERE id = ?
        """;

        try (PreparedStatement stmt = connection.prepareStatement(sql)) {
            stmt.setLong(1, idSync);
            stmt.executeUpdate();
        }
    }

    private void marcarSincronizado(Connection connection, long idSync)
            throws SQLException {

        String sql = """
            UPDATE sincronizar
            SET sincronizado = 1,
                updated = NOW()
            WHERE id = ?
        """;

        try (PreparedStatement stmt = connection.prepareStatement(sql)) {
            stmt.setLong(1, idSync);
            stmt.executeUpdate();
        }
    }

    /**
     * Leaves sincronizado as it is, so an entry in error stays at 8 and is not taken again.
     */
    private void marcarErro(Connection connection, long idSync)
            throws SQLException {

        String sql = """
            UPDATE sincronizar
            SET updated = NOW()
            WHERE id = ?
        """;

        try (PreparedStatement stmt = connection.prepareStatement(sql)) {
            stmt.setLong(1, idSync);
            stmt.executeUpdate();
        }
    }

    /**
     * 9 marks a queue entry whose row was not found; sErro goes into the erro column.
     */
    private void marcarRegistroNaoEncontrado(Connection connection, long idSync, String sErro)
            throws SQLException {

        String sql = """
            UPDATE sincronizar
            SET updated = NOW(),
            sincronizado = 9,
            erro = ?
            WHERE id = ?
        """;

        try (PreparedStatement stmt = connection.prepareStatement(sql)) {
            stmt.setString(1, sErro);
            stmt.setLong(2, idSync);
            stmt.executeUpdate();
        }
    }

    /**
     * OutputStreamWriter writes characters that windows-1252 cannot encode as '?', and newLine
     * uses the platform line separator. Errors are logged, not thrown, so the destination may be
     * left partial.
     */
    private void converterParaANSI(String arquivoOrigem, String arquivoDestino) {
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(new java.io.FileInputStream(arquivoOrigem), java.nio.charset.StandardCharsets.UTF_8)
        );
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(new java.io.FileOutputStream(arquivoDestino), Charset.forName("windows-1252"))
                )) {

            String linha;
            while ((linha = reader.readLine()) != null) {
                writer.write(linha);
                writer.newLine();
            }

        } catch (IOException e) {
            logger.error("Erro ao converter o arquivo para ANSI: ", e);
        }
    }

    /**
     * Gestor.vbs is resolved against the working directory. start does not wait or check an exit
     * code, and failures such as a missing wscript.exe are only logged.
     */
    public void chamaVD7() {
        try {

            String caminho = new File("Gestor.vbs").getAbsolutePath();

            ProcessBuilder pb = new ProcessBuilder(
                    "wscript.exe",
                    caminho
            );

            pb.start();

            logger.info("Importador DataFlex iniciado");

        } catch (Exception e) {

            logger.error("Erro ao iniciar importador DataFlex", e);
        }

    }

    /**
     * Opens in append mode, creating the file if it is missing, and adds one name per line. A
     * write failure is only logged.
     */
    private void adicionarDados(String nomeArquivo) {

        String sArquivoDestino = "../Data/importar/WSFiles.txt";

        try (BufferedWriter writer = new BufferedWriter(new FileWriter(sArquivoDestino, true))) {

            writer.write(nomeArquivo);
            writer.newLine();

        } catch (IOException e) {
            logger.error("Erro ao adicionar dados no arquivo", e);
        }
    }

    /**
     * Holds no resources between calls, so this only logs.
     */
    @Override
    public void close() {
        logger.info("Recursos liberados");
    }
}
