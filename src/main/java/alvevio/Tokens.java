/*
 * Loads token records from a text file into the tokens table, and purges tokens whose notes
 * answered 404. salvarToken reads each line, splits it on the "},{" separator into the instance
 * fields, and looks up the stored row by (matricula, token). It inserts the row if none is found,
 * or queues an update keyed by the row id. The file is deleted only when no I/O or SQL failure was
 * flagged. limparTokens404 repeatedly takes batches of tokens from notes rows with response 404
 * and deletes them from both tables, one transaction per batch.
 */
package alvevio;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Tokens implements AutoCloseable {

    /**
     * Braces are regex metacharacters, so the separator is quoted to match literally. Splitting
     * with limit -1 keeps empty fields, including a trailing one: "a},{},{b" gives three fields
     * with an empty middle one.
     */
    private static final Pattern SEPARADOR_CAMPOS = Pattern.compile(Pattern.quote("},{"));
    private static final Logger logger = LoggerFactory.getLogger(Tokens.class);
    /**
     * Scratch values for the line being processed. The parse step writes them and the bind steps
     * read them, so each line overwrites the previous line's values.
     */
    private int recnum;
    private int matricula;
    private String token;
    private String token_ativo;
    private String dono_do_token;
    private String sis_operacional;
    private String ultimo_acesso;

    /**
     * Salva os tokens no banco de dados através de um arquivo txt // Os
     * registros na matriz já devem estar na ordem para que a query funcione.
     *
     * @param FILENAME - Caminho do arquivo tmp txt.
     * @throws IOException
     */
    public void salvarToken(String FILENAME) throws IOException {
        logger.info("Iniciando salvarToken");
        int atualizados = 0;
        int novos = 0;
        int count = 0;
        // Threshold for flushing the queued updates. Both inserts and queued updates count toward
        // it; lines skipped as unchanged do not.
        int batchsize = 118;
        String linha = null;
        String[] campos = null;

        ResultSet res = null;
        boolean falhou = false;

        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(
                        new FileInputStream(FILENAME), StandardCharsets.ISO_8859_1));
             Connection connection = ConexaoPropertiesHikari.getConnection();
             PreparedStatement selectStmt = connection.prepareStatement(
                     "SELECT * FROM tokens WHERE matricula=? AND token=?");
             PreparedStatement updateStmt = connection.prepareStatement(
                     "UPDATE tokens SET recnum=?, token_ativo=?, dono_do_token=?, "
                             + "sis_operacional=?, ultimo_acesso=? "
                             + "WHERE id=?");
             PreparedStatement insertStmt = connection.prepareStatement(
                     "INSERT INTO tokens (recnum, matricula, token, token_ativo, dono_do_token, "
                             + "sis_operacional, ultimo_acesso) "
                             + "VALUES (?,?,?,?,?,?,?)")) {

            while ((linha = reader.readLine()) != null) {
                try {
                    // Expected field order is recnum, matricula, token, token_ativo,
                    // dono_do_token, sis_operacional, ultimo_acesso, at indexes 0 to 6, and any
                    // extra fields are ignored. A line with fewer than seven fields, or a
                    // non-numeric first or second field, is logged and skipped. That does not set
                    // falhou, so the file can still be deleted.
                    campos = SEPARADOR_CAMPOS.split(linha, -1);
                    recnum = Integer.parseInt(campos[0]);
                    matricula = Integer.parseInt(campos[1]);
                    token = campos[2];
                    token_ativo = campos[3];
                    dono_do_token = campos[4];
                    sis_operacional = campos[5];
                    ultimo_acesso = campos[6];
                } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
                    logger.error("Erro ao processar linha: {} - {}", linha, exception);
                    continue;
                }

                selectStmt.setInt(1, matricula);
                selectStmt.setString(2, token);

                try {
                    res = selectStmt.executeQuery();

                    if (res.next()) {
                        ResultSetMetaData metaData = res.getMetaData();
                        StringBuilder result = new StringBuilder();
                        for (int i = 2; i <= metaData.getColumnCount(); i++) {
                            result.append(res.getString(i)).append("},{");
                        }
                        if (result.toString().equals(linha)) {
                            continue;
                        }
                        // matricula and token are not rewritten because they are the values the
                        // row was found by.
                        updateStmt.setInt(1, recnum);
                        updateStmt.setString(2, token_ativo);
                        updateStmt.setString(3, dono_do_token);
                        updateStmt.setString(4, sis_operacional);
                        updateStmt.setString(5, ultimo_acesso);
                        updateStmt.setInt(6, res.getInt(1));
                        updateStmt.addBatch();
                        atualizados++;
                    } else {
                        insertStmt.setInt(1, recnum);
                        insertStmt.setInt(2, matricula);
                        insertStmt.setString(3, token);
                        insertStmt.setString(4, token_ativo);
                        insertStmt.setString(5, dono_do_token);
                        insertStmt.setString(6, sis_operacional);
                        insertStmt.setString(7, ultimo_acesso);
                        // Inserts run at once instead of being batched, so a row inserted here is
                        // visible to the next select. A later line in the same file with the same
                        // (matricula, token) therefore takes the update path.
                        insertStmt.executeUpdate();
                        novos++;
                    }

                    // The counter is reset even when the flush fails; the failure only sets
                    // falhou, and the following lines keep being processed.
                    if (++count == batchsize) {
                        try {
                            updateStmt.executeBatch();
                            insertStmt.executeBatch();
                        } catch (SQLException sqlEx) {
                            logger.error("Erro ao executar batch: ", sqlEx);
                            falhou = true;
                        }
                        count = 0;
                        logger.info("Tokens(s): {} atualizados, {} novos", atualizados, novos);
                    }

                } catch (SQLException sqlEx) {
                    // An SQL error on one line flags the run as failed but does not stop the loop.
                    logger.error("Erro ao executar SQL para linha: {} - {}", linha, sqlEx);
                    falhou = true;
                } finally {
                    // Closing each result set per line keeps at most one open. The outer finally
                    // closes the last one again, which JDBC treats as a no-op on a closed result
                    // set.
                    if (res != null) {
                        try {
                            res.close();
                        } catch (SQLException sqlEx) {
                            logger.error("Erro ao fechar ResultSet: ", sqlEx);
                        }
                    }
                }
            }

            // Flushes what is left when the row count is not a multiple of 118. For example, 250
            // counted rows flush at 118 and 236, and this final flush sends the remaining 14.
            if (count > 0) {
                try {
                    updateStmt.executeBatch();
                    insertStmt.executeBatch();
                    logger.info("Tokens(s): {} atualizados, {} novos", atualizados, novos);
                } catch (SQLException sqlEx) {
                    logger.error("Erro ao executar lotes finais: ", sqlEx);
                    falhou = true;
                }
            }

        } catch (IOException | SQLException ex) {
            // Reached when the file cannot be opened or read, or when getting the connection or
            // preparing a statement fails. No row is processed after that.
            logger.error("Erro durante a operação de salvarTokens: ", ex);
            falhou = true;
        } finally {
            if (res != null) {
                try {
                    res.close();
                } catch (SQLException sqlEx) {
                    logger.error("Erro ao fechar res: ", sqlEx);
                }
            }
            // Com falha no banco ou na leitura o arquivo fica, para nova tentativa
            File fileTxt = new File(FILENAME);
            // Malformed lines skipped during parsing do not block deletion; only flagged I/O or
            // SQL errors do.
            if (!falhou && fileTxt.delete()) {
                logger.info("{} foi deletado!", fileTxt.getName());
            }
            linha = null;
            campos = null;
            logger.info("{} Registro(s) cadastrado(s)", novos);
            logger.info("{} Registro(s) atualizado(s)", atualizados);
            logger.info("Finalizando salvarTokens");
        }
    }

    /**
     * limparTokens404 - remove tokens e suas anotações da base de dados
     * em lotes
     */
    public void limparTokens404() {
        logger.info("Iniciando limpeza de tokens (response=404)");

        int totalTokens = 0;
        int totalNotes = 0;

        try (Connection connection = ConexaoPropertiesHikari.getConnection()) {
            connection.setAutoCommit(false);

            while (true) {
                // 1. Pegar lote de tokens distintos com response=404
                List<String> tokens = new ArrayList<>();
                // LIMIT 200 caps the number of placeholders in the IN lists below.
                try (PreparedStatement ps = connection.prepareStatement(
                        "SELECT DISTINCT token FROM notes WHERE response = 404 LIMIT 200")) {
                    ResultSet rs = ps.executeQuery();
                    while (rs.next()) {
                        tokens.add(rs.getString("token"));
                    }
                }

                // The loop ends once no notes row with response 404 remains. Step 4 deletes every
                // note of each chosen token, whatever its response, so a processed token cannot be
                // selected again.
                if (tokens.isEmpty()) {
                    logger.info("Finalizado limpeza");
                    logger.info("Resumo final -> Tokens removidos: {} | Notes removidas: {}",
                            totalTokens, totalNotes);
                    break;
                }

                // 2. Montar IN (?, ?, ...)
                StringBuilder inSql = new StringBuilder();
                // Builds one placeholder per token: three tokens give "?,?,?". The same text
                // serves both deletes, which bind the same values in the same order.
                for (int i = 0; i < tokens.size(); i++) {
                    inSql.append("?");
                    if (i < tokens.size() - 1) {
                        inSql.append(",");
                    }
                }

                // 3. Deletar tokens
                int delTokens;
                // Token rows go first, then notes, and both run inside the same uncommitted
                // transaction.
                try (PreparedStatement psDelTokens = connection.prepareStatement(
                        "DELETE FROM tokens WHERE token IN (" + inSql + ")" )) {
                    for (int i = 0; i < tokens.size(); i++) {
                        psDelTokens.setString(i + 1, tokens.get(i));
                    }
                    delTokens = psDelTokens.executeUpdate();
                }

                // 4. Deletar notes
                int delNotes;
                try (PreparedStatement psDelNotes = connection.prepareStatement(
                        "DELETE FROM notes WHERE token IN (" + inSql + ")" )) {
                    for (int i = 0; i < tokens.size(); i++) {
                        psDelNotes.setString(i + 1, tokens.get(i));
                    }
                    delNotes = psDelNotes.executeUpdate();
                }

                connection.commit();

                // The totals are only reported in the final summary, which is logged when the loop
                // ends normally.
                totalTokens += delTokens;
                totalNotes += delNotes;

                logger.info("Lote -> Tokens: {} | Notes: {}", delTokens, delNotes);

                // Pequena pausa entre os lotes
                Thread.sleep(200);
            }

        } catch (Exception e) {
            // Any error, including an interrupt during the pause between batches, ends the whole
            // cleanup. The closing try-with-resources releases the connection.
            logger.error("Erro na limpeza de tokens", e);
        }
    }

    /**
     * Connections and statements live inside each method's try-with-resources, so close has
     * nothing to release and only logs.
     */
    @Override
    public void close() {
        logger.info("Recursos liberados em Tokens.");
    }
}
