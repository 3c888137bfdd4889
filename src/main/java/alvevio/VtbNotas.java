/*
 * Loads grade rows from a text file into the vtbnotas table, or removes them, one row per line
 * with fields separated by the literal sequence },{. salvarVtbNotas parses each line into 23 typed
 * fields, looks the row up by five key columns, then inserts it at once or queues an update that
 * is sent in groups. deletarVtbNotas parses only the key fields and queues deletes by id the same
 * way. Each call opens and closes its own reader, connection and statements, so calls share
 * nothing but the logger and constants. When no failure was recorded, the input file is removed at
 * the end.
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
 * Holds no per-instance state; using it in a try-with-resources block only adds a log line from
 * close.
 */
public class VtbNotas implements AutoCloseable {

    /**
     * Pattern.quote is needed because braces are regex metacharacters; with it the three
     * characters match literally.
     */
    private static final Pattern SEPARADOR_CAMPOS = Pattern.compile(Pattern.quote("},{"));
    final static Logger logger = LoggerFactory.getLogger(VtbNotas.class);
    /**
     * Number of rows counted per flush of the queued statements. For 300 valid lines, flushes happen
     * after lines 118 and 236, and the last 64 are sent after the loop.
     */
    private static final int BATCH_SIZE = 118;

    public VtbNotas() {
    }

    /**
     * Upserts one row per input line, keyed on inscricao, cod_vtb, fase, prova and ordem_da_disc.
     * The input file is deleted in the finally block unless the database or the reading failed.
     */
    public void salvarVtbNotas(String FILENAME) throws IOException {
        logger.info("Iniciando salvarVtbNotas");
        // novos counts inserts that have run; atualizados counts updates that were queued, even if
        // their batch later fails.
        int atualizados = 0, novos = 0, count = 0;
        String linha = null;
        String[] campos = null;
        boolean falhou = false;

        // All five resources are closed in reverse order on exit, so the statements close before
        // the connection and the reader closes last. A failure to open any of them lands in the
        // outer catch and marks the run as failed.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(FILENAME), StandardCharsets.ISO_8859_1)); Connection connection = ConexaoPropertiesHikari.getConnection(); PreparedStatement selectStmt = connection.prepareStatement("SELECT * FROM vtbnotas WHERE inscricao=? AND cod_vtb=? AND fase=? AND prova=? AND ordem_da_disc=?"); PreparedStatement updateStmt = connection.prepareStatement("UPDATE vtbnotas SET recnum=?, inicio=?, fim=?, cod_disciplina=?, nome_disciplina=?, lingua=?, especifica_num=?, certas=?, bruto=?, padr=?, nota=?, status_nota=?, erradas=?, em_branco=?, nota1=?, status_nota1=?, nota2=?, status_nota2=? WHERE id=?");  PreparedStatement insertStmt = connection.prepareStatement("INSERT INTO vtbnotas (recnum, inscricao, cod_vtb, fase, prova, ordem_da_disc, inicio, fim, cod_disciplina, nome_disciplina, lingua, especifica_num, certas, bruto, padr, nota, status_nota, erradas ,em_branco, nota1, status_nota1, nota2, status_nota2) VALUES (?,?,?,?,?,?,?,?,?,?, ?,?,?,?,?,?,?,?,?,?, ?,?,?)")) {

            while ((linha = reader.readLine()) != null) {
                try {
                    // The limit of -1 keeps trailing empty fields, so a line ending in an empty
                    // status still yields 23 entries. A line with 22 fields fails at campos[22]
                    // with ArrayIndexOutOfBoundsException, and fields beyond the 23rd are ignored.
                    campos = SEPARADOR_CAMPOS.split(linha, -1);

                    int i = 0;
                    // Fields are read strictly by position. Order: recnum, inscricao, cod_vtb,
                    // fase, prova, ordem_da_disc, inicio, fim, cod_disciplina, nome_disciplina,
                    // lingua, especifica_num, certas, bruto, padr, nota, status_nota, erradas,
                    // em_branco, nota1, status_nota1, nota2, status_nota2.
                    int recnum = Integer.parseInt(campos[i++]), inscricao = Integer.parseInt(campos[i++]);
                    BigDecimal cod_vtb = new BigDecimal(campos[i++]);
                    int fase = Integer.parseInt(campos[i++]), prova = Integer.parseInt(campos[i++]), ordem_da_disc = Integer.parseInt(campos[i++]), inicio = Integer.parseInt(campos[i++]), fim = Integer.parseInt(campos[i++]), cod_disciplina = Integer.parseInt(campos[i++]);
                    String nome_disciplina = campos[i++], lingua = campos[i++];
                    int especifica_num = Integer.parseInt(campos[i++]), certas = Integer.parseInt(campos[i++]);
                    // bruto is stored as text without any numeric check, unlike padr and the
                    // notas, which must parse as BigDecimal.
                    String bruto = campos[i++];
                    BigDecimal padr = new BigDecimal(campos[i++]), nota = new BigDecimal(campos[i++]);
                    String status_nota = campos[i++];
                    int erradas = Integer.parseInt(campos[i++]), em_branco = Integer.parseInt(campos[i++]);
                    BigDecimal nota1 = new BigDecimal(campos[i++]);
                    String status_nota1 = campos[i++];
                    BigDecimal nota2 = new BigDecimal(campos[i++]);
                    String status_nota2 = campos[i++];

                    // These five columns form the lookup key. The same values are written as key
                    // columns only on insert; the update leaves them unchanged.
                    selectStmt.setInt(1, inscricao);
                    selectStmt.setBigDecimal(2, cod_vtb);
                    selectStmt.setInt(3, fase);
                    selectStmt.setInt(4, prova);
                    selectStmt.setInt(5, ordem_da_disc);

                    try (ResultSet res = selectStmt.executeQuery()) {
                        // Only the first row returned is used, so if several rows share the key,
                        // just that one is updated.
                        if (res.next()) {
                            i = 1; // Reset index for updateStmt
                            updateStmt.setInt(i++, recnum);
                            updateStmt.setInt(i++, inicio);
                            updateStmt.setInt(i++, fim);
                            updateStmt.setInt(i++, cod_disciplina);
                            updateStmt.setString(i++, nome_disciplina);
                            updateStmt.setString(i++, lingua);
                            updateStmt.setInt(i++, especifica_num);
                            updateStmt.setInt(i++, certas);
                            updateStmt.setString(i++, bruto);
                            updateStmt.setBigDecimal(i++, padr);
                            updateStmt.setBigDecimal(i++, nota);
                            updateStmt.setString(i++, status_nota);
                            updateStmt.setInt(i++, erradas);
                            updateStmt.setInt(i++, em_branco);
                            updateStmt.setBigDecimal(i++, nota1);
                            updateStmt.setString(i++, status_nota1);
                            updateStmt.setBigDecimal(i++, nota2);
                            updateStmt.setString(i++, status_nota2);
                            // The first column of the matched SELECT * row is bound as the id in
                            // the WHERE clause.
                            updateStmt.setInt(i++, res.getInt(1));

                            // The update is only queued here, so the row stays unchanged in the
                            // database until the next flush.
                            updateStmt.addBatch();
                            atualizados++;
                        } else {
                            i = 1; // Reset index for insertStmt
                            insertStmt.setInt(i++, recnum);
                            insertStmt.setInt(i++, inscricao);
                            insertStmt.setBigDecimal(i++, cod_vtb);
                            insertStmt.setInt(i++, fase);
                            insertStmt.setInt(i++, prova);
                            insertStmt.setInt(i++, ordem_da_disc);
                            insertStmt.setInt(i++, inicio);
                            insertStmt.setInt(i++, fim);
                            insertStmt.setInt(i++, cod_disciplina);
                            insertStmt.setString(i++, nome_disciplina);
                            insertStmt.setString(i++, lingua);
                            insertStmt.setInt(i++, especifica_num);
                            insertStmt.setInt(i++, certas);
                            insertStmt.setString(i++, bruto);
                            insertStmt.setBigDecimal(i++, padr);
                            insertStmt.setBigDecimal(i++, nota);
                            insertStmt.setString(i++, status_nota);
                            insertStmt.setInt(i++, erradas);
                            insertStmt.setInt(i++, em_branco);
                            insertStmt.setBigDecimal(i++, nota1);
                            insertStmt.setString(i++, status_nota1);
                            insertStmt.setBigDecimal(i++, nota2);
                            insertStmt.setString(i++, status_nota2);

                            // Runs at once, so a later line with the same key finds the row.
                            insertStmt.executeUpdate();
                            novos++;
                        }

                        // Updates and inserts share one counter; a flush sends the queued updates.
                        if (++count == BATCH_SIZE) {
                            try {
                                // Inserts never call addBatch, so insertStmt's batch is empty and
                                // only the queued updates are sent.
                                updateStmt.executeBatch();
                                insertStmt.executeBatch();
                            } catch (SQLException sqlEx) {
                                logger.error("Erro ao executar batch: ", sqlEx);
                                falhou = true;
                            }
                            // The counter is reset even when the batch throws, so one failed flush
                            // does not stop the file; the file then stays.
                            count = 0;
                            // Logs running totals at each flush; with BATCH_SIZE 118, the first
                            // report appears after the 118th parsed line.
                            logger.info("VtbNotas(s): {} atualizados, {} novos", atualizados, novos);
                        }
                    } catch (SQLException sqlEx) {
                        // A SQL error on one line is logged and the loop moves on to the next
                        // line; the file then stays.
                        logger.error("Erro ao executar SQL para linha: {} - {}", linha, sqlEx);
                        falhou = true;
                    }
                } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
                    logger.error("Erro ao processar linha: {} - {}", linha, exception);
                }
            }

            // Sends what was queued since the last flush; if the line count is an exact multiple
            // of BATCH_SIZE, count is 0 and nothing is sent here.
            if (count > 0) {
                try {
                    updateStmt.executeBatch();
                    insertStmt.executeBatch();
                    logger.info("VtbNotas(s): {} atualizados, {} novos", atualizados, novos);
                } catch (SQLException sqlEx) {
                    logger.error("Erro ao executar lotes finais: ", sqlEx);
                    falhou = true;
                }
            }
        } catch (IOException | SQLException ex) {
            logger.error("Erro durante a operação de salvarVtbNotas: ", ex);
            falhou = true;
        } finally {
            // Runs on success and on every caught failure, so the summary logs below always appear
            // with whatever was counted before the stop.
            File fileTxt = new File(FILENAME);
            // Com falha no banco ou na leitura o arquivo fica, para nova tentativa. Failure to
            // delete is not logged.
            if (!falhou && fileTxt.delete()) {
                logger.info("{} foi deletado!", fileTxt.getName());
            }

            linha = null;
            campos = null;

            // These totals reflect lines processed, not confirmed writes, since a failed batch
            // does not lower atualizados.
            logger.info("{} Registro(s) cadastrado(s)", novos);
            logger.info("{} Registro(s) atualizado(s)", atualizados);
            logger.info("Finalizando salvarVtbNotas");
        }
    }

    /**
     * Reads the same line format but parses only the first six fields. A line with just those six
     * is accepted here, while salvarVtbNotas would reject it. Lines whose key matches no row are
     * skipped without logging.
     */
    public void deletarVtbNotas(String FILENAME) throws IOException {
        int excluido = 0, count = 0;
        String linha;
        boolean falhou = false;

        // Only SQLException is caught here; an IOException from opening or reading the file leaves
        // the method after the finally block runs.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(FILENAME), StandardCharsets.ISO_8859_1)); Connection connection = ConexaoPropertiesHikari.getConnection(); PreparedStatement selectStmt = connection.prepareStatement("SELECT id FROM vtbnotas WHERE inscricao=? AND cod_vtb=? AND fase=? AND prova=? AND ordem_da_disc=?"); PreparedStatement deleteStmt = connection.prepareStatement("DELETE FROM vtbnotas WHERE id=?")) {
            String[] campos = null;

            while ((linha = reader.readLine()) != null) {
                try {
                    campos = SEPARADOR_CAMPOS.split(linha, -1);
                    int i = 0;
                    // recnum is validated but not needed for the delete
                    Integer.parseInt(campos[i++]);
                    int inscricao = Integer.parseInt(campos[i++]);
                    BigDecimal cod_vtb = new BigDecimal(campos[i++]);
                    int fase = Integer.parseInt(campos[i++]), prova = Integer.parseInt(campos[i++]), ordem_da_disc = Integer.parseInt(campos[i++]);

                    selectStmt.setInt(1, inscricao);
                    selectStmt.setBigDecimal(2, cod_vtb);
                    selectStmt.setInt(3, fase);
                    selectStmt.setInt(4, prova);
                    selectStmt.setInt(5, ordem_da_disc);

                    try (ResultSet res = selectStmt.executeQuery()) {
                        // Deletes by the id of the first matching row, so when several rows share
                        // the key, one delete removes only one of them.
                        if (res.next()) {
                            i = 1;
                            deleteStmt.setInt(i++, res.getInt(1));
                            deleteStmt.addBatch();
                            excluido++;
                            count++;
                        }

                        // Only matched rows move the counter toward BATCH_SIZE, unlike
                        // salvarVtbNotas where every parsed line counts.
                        if (count == BATCH_SIZE) {
                            try {
                                deleteStmt.executeBatch();
                            } catch (SQLException sqlEx) {
                                logger.error("Erro ao executar batch: ", sqlEx);
                                falhou = true;
                            }
                            // Reset even after a failed batch, so later matches start a fresh
                            // group and the run continues.
                            count = 0;
                            logger.info("VtbNotas(s): {} excluídos", excluido);
                        }
                    } catch (SQLException sqlEx) {
                        logger.error("Erro ao executar SQL para linha: {} - {}", linha, sqlEx);
                        falhou = true;
                    }
                } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
                    logger.error("Erro ao processar linha: {} - {}", linha, exception);
                }
            }

            // With 5 matched rows in the whole file, no flush happens inside the loop and all 5
            // deletes are sent here.
            if (count > 0) {
                try {
                    deleteStmt.executeBatch();
                    logger.info("VtbNotas(s): {} excluídos", excluido);
                } catch (SQLException sqlEx) {
                    logger.error("Erro ao executar lotes finais: ", sqlEx);
                    falhou = true;
                }
            }
        } catch (SQLException ex) {
            // Marks the run as failed so the file is kept; errors for single lines are handled
            // inside the loop instead.
            logger.error("Erro durante a operação de deleteVtbNotas: ", ex);
            falhou = true;
        } finally {
            // Com falha no banco o arquivo fica, para nova tentativa
            File fileTxt = new File(FILENAME);
            if (!falhou && fileTxt.delete()) {
                logger.info("{} foi deletado!", fileTxt.getName());
            }
            // excluido counts queued deletes, including those in a batch that later failed.
            logger.info("{} Registro(s) excluído(s)", excluido);
            logger.info("Finalizando deleteVtbNotas");
        }
    }

    @Override
    public void close() {
        logger.info("Recursos liberados em VtbNotas.");
    }
}
