/*
 * Reads text files whose lines hold fields separated by "},{" and applies them to the prematr
 * table. salvarPreMatr upserts each line keyed by matricula and ano, and deletarPreMatr removes
 * the rows for each listed key. Each method opens its own reader, pooled connection and prepared
 * statements in try-with-resources. It parses a line into the instance fields, then binds those
 * same fields in that line's SQL, so concurrent calls on one instance would overwrite each other's
 * values. The input file is deleted only when no failure was recorded during the run.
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
import java.sql.SQLException;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * close() has nothing to release, because each method closes its own reader, connection and
 * statements. Implementing AutoCloseable lets callers open an instance in try-with-resources.
 */
public class PreMatr implements AutoCloseable {

    /**
     * Pattern.quote is needed because braces are regex metacharacters, so the pattern matches the
     * literal text },{. For example, "7},{2024},{3" splits into 7, 2024 and 3.
     */
    private static final Pattern SEPARADOR_CAMPOS = Pattern.compile(Pattern.quote("},{"));
    private static final Logger logger = LoggerFactory.getLogger(PreMatr.class);

    /**
     * These fields describe the line being processed: parsing writes them and the SQL step reads
     * them. They keep their old values when a line fails to parse.
     */
    private int recnum;
    private int matricula;
    private int ano;
    private int grau_serie;
    private int pode_matricular;
    private String data;
    private String valor;
    private String status_boleto;
    private int ass_bloqueada;

    /**
     * Upserts on (matricula, ano): an existing row is updated by its id, otherwise a new row is
     * inserted. Field order is recnum, matricula, ano, grau_serie, pode_matricular, status_boleto,
     * data, valor, ass_bloqueada. Errors are logged, not thrown; after a database or read failure
     * the file stays.
     */
    public void salvarPreMatr(String FILENAME) throws IOException {
        logger.info("Iniciando salvarPreMatr");
        int atualizados = 0;
        int novos = 0;
        int count = 0;
        // count includes both updates and inserts, so queued updates are sent every 118 lines that
        // reach the SQL step. With 250 such lines the batch runs at 118 and 236, and the last 14
        // go in the final flush after the loop.
        int batchsize = 118;

        // These are declared before the try so the finally block can close the last ResultSet and
        // clear these references.
        String linha = null;
        String[] campos = null;
        ResultSet res = null;
        // Set by any failed line, failed batch, or failure to open or read the file; this flag
        // alone decides whether the input file is deleted.
        boolean falhou = false;
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(FILENAME), StandardCharsets.ISO_8859_1));
                Connection connection = ConexaoPropertiesHikari.getConnection();
                PreparedStatement selectStmt = connection.prepareStatement("SELECT id FROM prematr WHERE matricula=? AND ano=?");
                PreparedStatement updateStmt = connection.prepareStatement("UPDATE prematr SET recnum=?, grau_serie=?, pode_matricular=?, status_boleto=?, data=?, valor=?, ass_bloqueada=? WHERE id=?");
                PreparedStatement insertStmt = connection.prepareStatement("INSERT INTO prematr (recnum, matricula, ano, grau_serie, pode_matricular, status_boleto, data, valor, ass_bloqueada) VALUES (?,?,?,?,?,?,?,?,?)")) {

            while ((linha = reader.readLine()) != null) {
                try {
                    // The limit -1 keeps trailing empty fields, so a line ending in },{ still
                    // yields an empty last field. Fields past index 8 are ignored, and fewer than
                    // nine raise ArrayIndexOutOfBoundsException.
                    campos = SEPARADOR_CAMPOS.split(linha, -1);
                    // Integer.parseInt does not trim, so a field like " 5" or an empty field
                    // throws NumberFormatException and the line is skipped.
                    this.recnum = Integer.parseInt(campos[0]);
                    this.matricula = Integer.parseInt(campos[1]);
                    this.ano = Integer.parseInt(campos[2]);
                    this.grau_serie = Integer.parseInt(campos[3]);
                    this.pode_matricular = Integer.parseInt(campos[4]);
                    this.status_boleto = campos[5];
                    this.data = campos[6];
                    this.valor = campos[7];
                    this.ass_bloqueada = Integer.parseInt(campos[8]);
                } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
                    // The logged matricula and ano are whatever the fields held when parsing
                    // stopped, which may belong to an earlier line.
                    logger.info(exception + " " + "matricula:" + matricula + " Ano:" + ano);
                    continue;
                }
                try {
                    selectStmt.setInt(1, this.matricula);
                    selectStmt.setInt(2, this.ano);
                    res = selectStmt.executeQuery();
                    // Only the first matching id is used; if several rows share the key, only that
                    // one is updated.
                    if (res.next()) {
                        updateStmt.setInt(1, this.recnum);
                        updateStmt.setInt(2, this.grau_serie);
                        updateStmt.setInt(3, this.pode_matricular);
                        updateStmt.setString(4, this.status_boleto);
                        // A blank-padded placeholder, the text null or an empty string becomes SQL
                        // NULL. Any other value is passed as text for the database to convert.
                        if (!this.data.equals("          ") && !this.data.equals("null") && !this.data.isEmpty()) {
                            updateStmt.setString(5, data);
                        } else {
                            updateStmt.setNull(5, java.sql.Types.DATE);
                        }
                        updateStmt.setString(6, this.valor);
                        updateStmt.setInt(7, this.ass_bloqueada);
                        updateStmt.setInt(8, res.getInt(1));
                        updateStmt.addBatch();
                        // atualizados rises when a row is queued, before executeBatch, so logged
                        // totals include rows of a batch that later fails.
                        atualizados++;
                    } else {
                        insertStmt.setInt(1, this.recnum);
                        insertStmt.setInt(2, this.matricula);
                        insertStmt.setInt(3, this.ano);
                        insertStmt.setInt(4, this.grau_serie);
                        insertStmt.setInt(5, this.pode_matricular);
                        insertStmt.setString(6, this.status_boleto);
                        if (!this.data.equals("          ") && !this.data.equals("null") && !this.data.isEmpty()) {
                            insertStmt.setString(7, this.data);
                        } else {
                            insertStmt.setNull(7, java.sql.Types.DATE);
                        }
                        insertStmt.setString(8, this.valor);
                        insertStmt.setInt(9, this.ass_bloqueada);
                        // Inserts run at once rather than in a batch, so a later line with the
                        // same matricula and ano finds this row and is queued as an update.
                        insertStmt.executeUpdate();
                        novos++;
                    }
                    if (++count == batchsize) {
                        try {
                            // Updates are sent before inserts; new keys were already inserted one by
                            // one, so the insert batch is empty.
                            updateStmt.executeBatch();
                            insertStmt.executeBatch();
                        } catch (SQLException sqlEx) {
                            logger.error("Erro ao executar batch: ", sqlEx);
                            falhou = true;
                        }
                        // The counter resets even when the batch fails, so the rows of a failed
                        // batch are not retried in this run.
                        count = 0;
                        logger.info("PreMatr(s): {} atualizados, {} novos", atualizados, novos);
                    }
                } catch (SQLException sqlEx) {
                    // An SQL failure on one line is logged and the loop moves on to the next line;
                    // the file stays.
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
            // This sends the updates queued since the last full batch; when count is zero, nothing
            // is pending.
            if (count > 0) {
                try {
                    updateStmt.executeBatch();
                    insertStmt.executeBatch();
                    logger.info("PreMatr(s): {} atualizados, {} novos", atualizados, novos);
                } catch (SQLException sqlEx) {
                    logger.error("Erro ao executar lotes finais: ", sqlEx);
                    falhou = true;
                }
            }
        } catch (IOException | SQLException ex) {
            logger.error("Erro durante a operação de salvarPreMatr: ", ex);
            falhou = true;
        } finally {

            // Closing an already closed ResultSet has no effect in JDBC, so this close changes
            // nothing when the loop's finally has already run.
            if (res != null) {
                try {
                    res.close();
                } catch (SQLException sqlEx) {
                    logger.error("Erro ao fechar res: ", sqlEx);
                }
            }
            // Com falha no banco ou na leitura o arquivo fica, para nova tentativa
            File fileTxt = new File(FILENAME);
            // When delete() returns false, for example because the file is gone, no log line and
            // no error are produced.
            if (!falhou && fileTxt.delete()) {
                logger.info("{} foi deletado!", fileTxt.getName());
            }
            linha = null;
            campos = null;
            logger.info("{} Registro(s) cadastrado(s)", novos);
            logger.info("{} Registro(s) atualizado(s)", atualizados);
            logger.info("Finalizando salvarPreMatr");
        }
    }

    /**
     * Each line needs matricula and ano as its first two fields. The select checks that a row
     * exists, then the delete removes every row with that key at once rather than in a batch.
     * excluido rises by one per line, whatever the number of rows removed.
     */
    public void deletarPreMatr(String FILENAME) throws IOException {
        int excluido = 0;
        String linha;
        String[] campos = null;
        ResultSet res = null;
        boolean falhou = false;
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(FILENAME), StandardCharsets.ISO_8859_1)); Connection connection = ConexaoPropertiesHikari.getConnection(); PreparedStatement selectStmt = connection.prepareStatement("SELECT id FROM prematr WHERE matricula=? AND ano=?"); PreparedStatement deleteStmt = connection.prepareStatement("DELETE FROM prematr WHERE matricula=? AND ano=?")) {

            while ((linha = reader.readLine()) != null) {
                try {
                    campos = SEPARADOR_CAMPOS.split(linha, -1);
                    this.matricula = Integer.parseInt(campos[0]);
                    this.ano = Integer.parseInt(campos[1]);
                } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
                    logger.info(exception + " Matricula:" + this.matricula + " Ano:" + this.ano);
                    continue;
                }
                try {
                    selectStmt.setInt(1, this.matricula);
                    selectStmt.setInt(2, this.ano);
                    res = selectStmt.executeQuery();
                    if (res.next()) {
                        deleteStmt.setInt(1, this.matricula);
                        deleteStmt.setInt(2, this.ano);
                        deleteStmt.execute();
                        excluido++;
                        logger.info("Matricula:" + this.matricula + " Ano:" + this.ano + " excluída.");
                    }
                } catch (SQLException e) {
                    logger.error("Erro durante a operação: ", e);
                    falhou = true;
                } finally {
                    if (res != null) {
                        // If this close throws, the SQLException leaves the loop and reaches the
                        // outer catch, which ends the run and sets falhou.
                        res.close();
                    }
                }
            }
            connection.close();
            selectStmt.close();
            deleteStmt.close();
        } catch (SQLException ex) {
            logger.error("Erro: ", ex);
            falhou = true;
        }
        // Com falha no banco o arquivo fica, para nova tentativa
        File fileTxt = new File(FILENAME);
        if (!falhou && fileTxt.delete()) {
            logger.info("{} foi deletado!", fileTxt.getName());
        }
        // The total goes to standard output, not to the logger.
        System.out.println(excluido + " Registro(s) excluido(s)");
    }

    @Override
    public void close() {
        logger.info("Recursos liberados em PreMatr.");
    }
}
