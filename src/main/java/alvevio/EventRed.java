/*
 * Synchronizes the eventred table with a text file whose lines hold fields separated by the
 * literal "},{". salvarEventRed handles each line in one of three ways: it skips it, queues an
 * UPDATE for an existing codigo_reducao, or queues an INSERT for a new one. Both batches are
 * flushed every 118 lines and once more at the end. deletarEventRed deletes rows by the first
 * field of each line. Both methods borrow a connection from ConexaoPropertiesHikari, log errors
 * instead of throwing them, and try to delete the input file in their finally block whatever
 * happened.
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
import java.util.regex.Pattern;

import org.slf4j.LoggerFactory;

public class EventRed implements AutoCloseable {

    /**
     * Pattern.quote makes the braces and comma match literally rather than as regex syntax; with
     * split limit -1 trailing empty fields are kept, so "1},{2},{" yields three elements, the last
     * one empty.
     */
    private static final Pattern SEPARADOR_CAMPOS = Pattern.compile(Pattern.quote("},{"));
    static final org.slf4j.Logger logger = LoggerFactory.getLogger(EventRed.class);
    /**
     * Lines that queue an update or insert count toward this size; a line skipped as unchanged or
     * unparsable does not.
     */
    static final int BATCH_SIZE = 118; // Tamanho do lote

    /**
     * Expects at least nine fields per line: recnum and codigo_reducao as integers, then seven
     * text values in the order of the UPDATE columns; extra fields are ignored.
     */
    public void salvarEventRed(String FILENAME) throws IOException {
        logger.info("Iniciando salvarEventRed");

        int atualizados = 0;
        int novos = 0;
        int count = 0;
        String[] campos = null;
        // Declared outside the loop so the finally block can close the last result set opened;
        // each line's query replaces it.
        ResultSet res = null;

        // try-with-resources closes the statements, then the connection, then the reader, in
        // reverse order of opening.
        try (
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(new FileInputStream(FILENAME), StandardCharsets.ISO_8859_1));
                Connection connection = ConexaoPropertiesHikari.getConnection();
                PreparedStatement selectStmt = connection
                        .prepareStatement("SELECT * from eventred WHERE codigo_reducao=?");
                PreparedStatement updateStmt = connection.prepareStatement(
                        "UPDATE eventred SET recnum=?, descricao=?, tipo=?, perde_abatiment=?, reducao_minima=?, reducao_maxima=?, permite_na_pr1=?, autorizacao=? WHERE id=?");

                PreparedStatement insertStmt = connection.prepareStatement(
                        "INSERT INTO eventred (recnum, codigo_reducao, descricao, tipo, perde_abatiment, reducao_minima, reducao_maxima, permite_na_pr1, autorizacao) VALUES (?,?,?,?,?,?,?,?,?)");) {
            String linha;
            while ((linha = reader.readLine()) != null) {
                int recnum;
                int codigo_reducao;
                String descricao;
                String tipo;
                String perde_abatiment;
                String reducao_minima;
                String reducao_maxima;
                String permite_na_pr1;
                String autorizacao;

                try {
                    // For example "7},{12},{Desc},{A},{S},{0},{10},{N},{X" gives nine fields; a
                    // line missing any of them throws at the first absent index and is logged and
                    // skipped before any database call.
                    campos = SEPARADOR_CAMPOS.split(linha, -1);
                    recnum = Integer.parseInt(campos[0]);
                    codigo_reducao = Integer.parseInt(campos[1]);
                    descricao = campos[2];
                    tipo = campos[3];
                    perde_abatiment = campos[4];
                    reducao_minima = campos[5];
                    reducao_maxima = campos[6];
                    permite_na_pr1 = campos[7];
                    autorizacao = campos[8];
                } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
                    logger.error("Erro ao processar linha: {} - {}", linha, exception);
                    continue;
                }

                // Rows are matched on codigo_reducao alone; the recnum from the file is written
                // but never used to find a row.
                selectStmt.setInt(1, codigo_reducao);

                try {
                    res = selectStmt.executeQuery();
                    if (res.next()) {
                        // Rebuilds the stored row as text from the second column on, each value
                        // followed by "},{", and compares it with the raw line; when they are
                        // equal the line is skipped without touching either batch or the counter.
                        ResultSetMetaData metaData = res.getMetaData();
                        StringBuilder result = new StringBuilder();
                        for (int i = 2; i <= metaData.getColumnCount(); i++) {
                            result.append(res.getString(i)).append("},{");
                        }
                        if (result.toString().equals(linha)) {
                            continue;
                        } else {
                            updateStmt.setInt(1, recnum);
                            updateStmt.setString(2, descricao);
                            updateStmt.setString(3, tipo);
                            updateStmt.setString(4, perde_abatiment);
                            updateStmt.setString(5, reducao_minima);
                            updateStmt.setString(6, reducao_maxima);
                            updateStmt.setString(7, permite_na_pr1);
                            updateStmt.setString(8, autorizacao);
                            // The first column of SELECT * is bound as the id for WHERE id=?.
                            updateStmt.setInt(9, res.getInt(1));
                            updateStmt.addBatch();
                            atualizados++;
                        }
                    } else {
                        insertStmt.setInt(1, recnum);
                        insertStmt.setInt(2, codigo_reducao);
                        insertStmt.setString(3, descricao);
                        insertStmt.setString(4, tipo);
                        insertStmt.setString(5, perde_abatiment);
                        insertStmt.setString(6, reducao_minima);
                        insertStmt.setString(7, reducao_maxima);
                        insertStmt.setString(8, permite_na_pr1);
                        insertStmt.setString(9, autorizacao);
                        insertStmt.addBatch();
                        novos++;
                    }

                    // One counter covers updates and inserts, and both batches run at each flush,
                    // so 118 queued lines of any mix trigger a flush.
                    if (++count == BATCH_SIZE) {
                        updateStmt.executeBatch();
                        insertStmt.executeBatch();
                        count = 0;
                        logger.info("EventRed(s): {} atualizados, {} novos", atualizados, novos);
                    }
                } catch (SQLException e) {
                    // A failing query or flush is logged and the loop moves on to the next line.
                    logger.error("Erro durante a operação: ", e);
                }
            }

            // Flushes the remainder below 118; for 250 counted lines the flushes happen at 118 and
            // 236, and the last 14 go here.
            if (count > 0) {
                updateStmt.executeBatch();
                insertStmt.executeBatch();
                logger.info("EventRed(s): {} atualizados, {} novos", atualizados, novos);
            }
        } catch (SQLException | IOException ex) {
            // Failing to open the file, get a connection or prepare a statement lands here, as
            // does a failing final flush.
            logger.error("Erro: ", ex);
        } finally {
            if (res != null) {
                try {
                    res.close();
                } catch (SQLException sqlEx) {
                    logger.error("Erro ao fechar res: ", sqlEx);
                }
            }

            // Deletion is attempted in every outcome, errors included; a failed delete is not
            // logged.
            File fileTxt = new File(FILENAME);
            if (fileTxt.delete()) {
                logger.info("{} foi deletado!", fileTxt.getName());
            }

            logger.info("{} Registro(s) cadastrado(s)", novos);
            logger.info("{} Registro(s) atualizado(s)", atualizados);
            logger.info("Finalizando salvarEventRed");
        }
    }
    
    /**
     * Deletes rows whose codigo_reducao equals the first field of each line. The split always
     * returns at least one element, so campos[0] exists; an empty or non-numeric value raises
     * NumberFormatException, which is logged with the line. deletados counts only statements that
     * removed at least one row.
     */
    public void deletarEventRed(String FILENAME) throws IOException {

        int deletados = 0;
        try (
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(new FileInputStream(FILENAME), StandardCharsets.ISO_8859_1));
                Connection connection = ConexaoPropertiesHikari.getConnection();
                PreparedStatement deleteStmt = connection.prepareStatement("DELETE FROM eventred WHERE codigo_reducao = ?");) {
            String linha;
            while ((linha = reader.readLine()) != null) {
                String[] campos = SEPARADOR_CAMPOS.split(linha, -1);

                try {
                    deleteStmt.setInt(1, Integer.parseInt(campos[0]));
                    if (deleteStmt.executeUpdate() > 0) {
                        deletados++;
                        logger.info("EventRed excluída: {}", deletados);
                    }
                } catch (SQLException | NumberFormatException e) {
                    logger.error("Erro ao processar linha: {} - {}", linha, e);
                }

            }
        } catch (SQLException | IOException ex) {
            logger.error("Erro: ", ex);
        } finally {
            // As in salvarEventRed, the file is removed whether or not the run failed.
            File fileTxt = new File(FILENAME);
            if (fileTxt.delete()) {
                logger.info("{} foi deletado!", fileTxt.getName());
            }
            logger.info("{} Registro(s) excluído(s)", deletados);
        }
    }

    /**
     * Nothing is held between calls, so closing only logs; it lets callers use the class in
     * try-with-resources.
     */
    @Override
    public void close() {
        logger.info("Recursos liberados em EventRed.");
    }
}
