/*
 * Reads "},{"-separated text lines and applies them to precoch2. salvarPrecoCh2 parses seven
 * fields, looks up the id for (codigo_escola, ano, cod_disciplina), then either queues an update
 * by that id or inserts at once. deletarPrecoCh2 parses four fields, looks up the same key and
 * queues a delete by id. Both methods parse each line into the instance fields before binding
 * them, so one instance handles one file at a time. A flag set by any SQL failure, or in the save
 * path by a read failure, keeps the input file in place for a later run.
 */
package alvevio;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Syncs the precoch2 table from text files keyed by (codigo_escola, ano, cod_disciplina). It uses
 * the same "},{" format and 118-row batches, and deletes the input file after each run unless the
 * database failed.
 */
public class PrecoCh2 {

    /**
     * Pattern.quote is used because braces are regex metacharacters. For example, "3},{12},{2024"
     * splits into 3, 12 and 2024.
     */
    private static final Pattern SEPARADOR_CAMPOS = Pattern.compile(Pattern.quote("},{"));
    private static final Logger logger = LoggerFactory.getLogger(PrecoCh2.class);
    /**
     * These fields hold per-line state, written by parsing and read by the SQL step of the same
     * line. After a parse failure they keep the previous values, but the line is skipped before
     * any statement uses them.
     */
    private int recnum;
    private int codigo_escola;
    private int ano;
    private int cod_disciplina;
    private int grau_serie;
    private BigDecimal vlr_2a_chamada;
    private BigDecimal vlr_recuperacao;

    public void salvarPrecoCh2(String FILENAME) throws IOException {
        logger.info("Iniciando salvarPrecoCh2");
        int atualizados = 0;
        int novos = 0;
        int count = 0;
        // This is the flush point for queued updates. With 300 valid lines the batch runs at 118
        // and 236, and the 64 left go in the final flush.
        int batchsize = 118;

        String linha = null;
        String[] campos = null;
        ResultSet res = null;
        // falhou is the only condition for keeping the input file; per-line SQL errors, batch
        // errors and failures to open or read the file all set it.
        boolean falhou = false;
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(FILENAME), StandardCharsets.ISO_8859_1)); Connection connection = ConexaoPropertiesHikari.getConnection(); PreparedStatement selectStmt = connection.prepareStatement("SELECT id FROM precoch2 WHERE codigo_escola=? AND ano=? AND cod_disciplina=?"); PreparedStatement updateStmt = connection.prepareStatement("UPDATE precoch2 SET recnum=?, grau_serie=?, vlr_2a_chamada=?, vlr_recuperacao=? WHERE id=?"); PreparedStatement insertStmt = connection.prepareStatement("INSERT INTO precoch2 (recnum, codigo_escola, ano, cod_disciplina, grau_serie, vlr_2a_chamada, vlr_recuperacao) VALUES (?,?,?,?,?,?,?)")) {
            while ((linha = reader.readLine()) != null) {
                try {
                    // The limit -1 keeps trailing empty fields, so a missing value shows up as an
                    // empty string that fails to parse, rather than as a shorter array.
                    campos = SEPARADOR_CAMPOS.split(linha, -1);
                    int i = 0;
                    this.recnum = Integer.parseInt(campos[i++]);
                    this.codigo_escola = Integer.parseInt(campos[i++]);
                    this.ano = Integer.parseInt(campos[i++]);
                    this.cod_disciplina = Integer.parseInt(campos[i++]);
                    this.grau_serie = Integer.parseInt(campos[i++]);
                    // new BigDecimal accepts "12.50" or "1E+2" but throws NumberFormatException on
                    // "12,50", an empty field or surrounding spaces, so such a line is skipped.
                    this.vlr_2a_chamada = new BigDecimal(campos[i++]);
                    this.vlr_recuperacao = new BigDecimal(campos[i++]);
                } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
                    // The whole line text is logged, so a skipped line can be traced even when
                    // none of its fields parsed.
                    logger.error("Erro ao processar linha: {} - {}", linha, exception);
                    continue;
                }
                // These setInt calls sit outside the per-line try, so an SQLException here reaches
                // the outer catch and ends the run instead of skipping the line.
                selectStmt.setInt(1, this.codigo_escola);
                selectStmt.setInt(2, this.ano);
                selectStmt.setInt(3, this.cod_disciplina);
                try {
                    res = selectStmt.executeQuery();
                    if (res.next()) {
                        int i = 1;
                        updateStmt.setInt(i++, this.recnum);
                        updateStmt.setInt(i++, this.grau_serie);
                        updateStmt.setBigDecimal(i++, this.vlr_2a_chamada);
                        updateStmt.setBigDecimal(i++, this.vlr_recuperacao);
                        // res.getInt(1) is the id returned by the select; only the first matching
                        // row is updated when several rows share the key.
                        updateStmt.setInt(i++, res.getInt(1));
                        updateStmt.addBatch();
                        atualizados++;
                    } else {
                        int i = 1;
                        insertStmt.setInt(i++, this.recnum);
                        insertStmt.setInt(i++, this.codigo_escola);
                        insertStmt.setInt(i++, this.ano);
                        insertStmt.setInt(i++, this.cod_disciplina);
                        insertStmt.setInt(i++, this.grau_serie);
                        insertStmt.setBigDecimal(i++, this.vlr_2a_chamada);
                        insertStmt.setBigDecimal(i++, this.vlr_recuperacao);
                        insertStmt.executeUpdate();
                        novos++;
                    }
                    // count includes updates and inserts, and the queued updates flush every 118
                    // rows; inserts run at once, so a later line with the same key finds the row.
                    if (++count == batchsize) {
                        try {
                            updateStmt.executeBatch();
                            // Inserts never enter the batch, so this executes an empty insert
                            // batch.
                            insertStmt.executeBatch();
                        } catch (SQLException sqlEx) {
                            logger.error("Erro ao executar batch: ", sqlEx);
                            falhou = true;
                        }
                        // count resets whether or not the batch succeeded, so failed updates are
                        // not resent. The totals were raised when rows were queued and still
                        // include them.
                        count = 0;
                        logger.info("PrecoCh2(s): {} atualizados, {} novos", atualizados, novos);
                    }
                } catch (SQLException sqlEx) {
                    logger.error("Erro ao executar SQL para linha: {} - {}", linha, sqlEx);
                    falhou = true;
                } finally {
                    if (res != null) {
                        try {
                            res.close();
                        } catch (SQLException sqlEx) {
                            logger.error("Erro ao fechar ResultSet: ", sqlEx);
                        }
                    }
                }
            }
            // This sends whatever updates remain after the last full batch of 118.
            if (count > 0) {
                try {
                    updateStmt.executeBatch();
                    insertStmt.executeBatch();
                    logger.info("PrecoCh2(s): {} atualizados, {} novos", atualizados, novos);
                } catch (SQLException sqlEx) {
                    logger.error("Erro ao executar lotes finais: ", sqlEx);
                    falhou = true;
                }
            }
        } catch (IOException | SQLException ex) {
            logger.error("Erro durante a operação de salvarPrecoCh2: ", ex);
            falhou = true;
        } finally {
            // Closing an already closed ResultSet has no effect in JDBC, so this repeats the
            // loop's close without changing anything.
            if (res != null) {
                try {
                    res.close();
                } catch (SQLException sqlEx) {
                    logger.error("Erro ao fechar res: ", sqlEx);
                }
            }
            // Com falha no banco ou na leitura o arquivo fica, para nova tentativa
            File fileTxt = new File(FILENAME);
            // No log line is written when delete() returns false, for example when the file no
            // longer exists.
            if (!falhou && fileTxt.delete()) {
                logger.info("{} foi deletado!", fileTxt.getName());
            }
            linha = null;
            campos = null;
            logger.info("{} Registro(s) cadastrado(s)", novos);
            logger.info("{} Registro(s) atualizado(s)", atualizados);
            logger.info("Finalizando salvarPrecoCh2");
        }
    }

    /**
     * Uses the same key lookup as salvarPrecoCh2 but deletes by the id found. recnum must still
     * parse as an integer or the line is skipped, and any grade or price fields on the line are
     * ignored.
     */
    public void deletarPrecoCh2(String FILENAME) throws IOException {
        int excluido = 0;
        int count = 0;
        int batchsize = 118;
        String linha;
        String[] campos = null;
        ResultSet res = null;
        boolean falhou = false;
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(FILENAME), StandardCharsets.ISO_8859_1)); Connection connection = ConexaoPropertiesHikari.getConnection(); PreparedStatement selectStmt = connection.prepareStatement("SELECT id FROM precoch2 WHERE codigo_escola=? AND ano=? AND cod_disciplina=?"); PreparedStatement deleteStmt = connection.prepareStatement("DELETE FROM precoch2 WHERE id=?")) {
            while ((linha = reader.readLine()) != null) {
                try {
                    campos = SEPARADOR_CAMPOS.split(linha, -1);
                    int i = 0;
                    this.recnum = Integer.parseInt(campos[i++]);
                    this.codigo_escola = Integer.parseInt(campos[i++]);
                    this.ano = Integer.parseInt(campos[i++]);
                    this.cod_disciplina = Integer.parseInt(campos[i++]);
                } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
                    logger.error("Erro ao processar linha: {} - {}", linha, exception);
                    continue;
                }
                selectStmt.setInt(1, this.codigo_escola);
                selectStmt.setInt(2, this.ano);
                selectStmt.setInt(3, this.cod_disciplina);
                try {
                    res = selectStmt.executeQuery();
                    if (res.next()) {
                        int i = 1;
                        // Only the first matching id per line is queued, so any further rows
                        // sharing that key stay in the table.
                        deleteStmt.setInt(i++, res.getInt(1));
                        deleteStmt.addBatch();
                        // excluido counts deletes queued, not rows removed, so it includes deletes
                        // from any batch that later fails.
                        excluido++;
                    }
                    // count grows for every line that reaches here, matched or not, so a flush may
                    // send an empty batch. With 118 lines and 5 matches, the flush sends those 5
                    // deletes.
                    if (++count == batchsize) {
                        try {
                            deleteStmt.executeBatch();
                        } catch (SQLException sqlEx) {
                            logger.error("Erro ao executar batch: ", sqlEx);
                            falhou = true;
                        }
                        // count resets even after a failed batch, so those deletes are not retried
                        // in this run.
                        count = 0;
                        logger.info("PrecoCh2(s): {} excluídos", excluido);
                    }
                } catch (SQLException sqlEx) {
                    logger.error("Erro ao executar SQL para linha: {} - {}", linha, sqlEx);
                    falhou = true;
                } finally {
                    if (res != null) {
                        try {
                            res.close();
                        } catch (SQLException sqlEx) {
                            logger.error("Erro ao fechar ResultSet: ", sqlEx);
                        }
                    }
                }
            }
            // This sends the deletes queued after the last full batch.
            if (count > 0) {
                try {
                    deleteStmt.executeBatch();
                    logger.info("PrecoCh2(s): {} excluídos", excluido);
                } catch (SQLException sqlEx) {
                    logger.error("Erro ao executar lotes finais: ", sqlEx);
                    falhou = true;
                }
            }
        } catch (SQLException ex) {
            // Failures opening the connection or preparing the statements arrive here, as do SQL
            // errors from binding the select parameters.
            logger.error("Erro durante a operação de deletePrecoCh2: ", ex);
            falhou = true;
        } finally {
            if (res != null) {
                try {
                    res.close();
                } catch (SQLException sqlEx) {
                    logger.error("Erro ao fechar res: ", sqlEx);
                }
            }
            // Com falha no banco o arquivo fica, para nova tentativa
            File fileTxt = new File(FILENAME);
            if (!falhou && fileTxt.delete()) {
                logger.info("{} foi deletado!", fileTxt.getName());
            }
            // This is logged even when the run failed, so the count can include deletes whose
            // batch did not execute.
            logger.info("{} Registro(s) excluído(s)", excluido);
            logger.info("Finalizando deletePrecoCh2");
        }
    }
}
