/*
 * Syncs the confapps table from text files whose lines hold fields separated by the literal "},{",
 * keyed by tipo and email. salvarConfApps looks each key up and queues an update with the new
 * recnum, senha and nome when a row exists; otherwise it inserts a new row straight away.
 * deletarConfApps queues one delete per line. Both send their queued statements every 118 lines
 * and once more at the end, on a connection from ConexaoPropertiesHikari. Each deletes its input
 * file only when no SQL or I/O failure was recorded; malformed lines are skipped without counting
 * as failures.
 */
package alvevio;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.regex.Pattern;

import org.slf4j.LoggerFactory;

public class ConfApps {

    private static final Pattern SEPARADOR_CAMPOS = Pattern.compile(Pattern.quote("},{"));

    private static final org.slf4j.Logger logger = LoggerFactory.getLogger(ConfApps.class);

    /**
     * Values of the line being processed, overwritten on each pass and shared by both methods.
     * deletarConfApps fills all but nome.
     */
    private int recnum;
    private String tipo;
    private String email;
    private String senha;
    private String nome;

    public void salvarConfApps(String FILENAME) throws IOException {
        logger.info("Iniciando salvarConfApps");
        int atualizados = 0;
        int novos = 0;
        int count = 0;
        int batchsize = 118;
        String linha = null;
        String[] campos = null;
        ResultSet res = null;
        // Set by any SQL or I/O failure. It decides in the finally block whether the input file is
        // deleted.
        boolean falhou = false;

        try (
            BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(FILENAME), java.nio.charset.StandardCharsets.ISO_8859_1));
            Connection connection = ConexaoPropertiesHikari.getConnection();
            PreparedStatement selectStmt = connection.prepareStatement("SELECT id FROM confapps WHERE tipo=? AND email=?");
            PreparedStatement updateStmt = connection.prepareStatement("UPDATE confapps SET recnum=?, senha=?, nome=? WHERE id=?");
            PreparedStatement insertStmt = connection.prepareStatement("INSERT INTO confapps (recnum, tipo, email, senha, nome) VALUES (?,?,?,?,?)")
        ) {

            while ((linha = reader.readLine()) != null) {

                try {
                    campos = SEPARADOR_CAMPOS.split(linha, -1);
                    recnum = Integer.parseInt(campos[0]);
                    tipo = campos[1];
                    email = campos[2];
                    senha = campos[3];
                    nome = campos[4];
                } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
                    logger.error("Erro ao processar linha: {} - {}", linha, exception);
                    continue;
                }

                try {
                    selectStmt.setString(1, tipo);
                    selectStmt.setString(2, email);
                    // Updates are only queued, but a new key is inserted at once, so a key repeated
                    // later in the file is found here and updated.
                    res = selectStmt.executeQuery();

                    // Only the first matching row's id is used, so if several rows share tipo and
                    // email, just that one is updated.
                    if (res.next()) {
                        updateStmt.setInt(1, recnum);
                        updateStmt.setString(2, senha);
                        updateStmt.setString(3, nome);
                        updateStmt.setInt(4, res.getInt(1));
                        updateStmt.addBatch();
                        atualizados++;
                    } else {
                        insertStmt.setInt(1, recnum);
                        insertStmt.setString(2, tipo);
                        insertStmt.setString(3, email);
                        insertStmt.setString(4, senha);
                        insertStmt.setString(5, nome);
                        insertStmt.executeUpdate();
                        novos++;
                    }

                    // count covers updates and inserts together, so the batches are flushed once
                    // they reach 118 lines combined. Updates go before inserts.
                    if (++count == batchsize) {
                        try {
                            updateStmt.executeBatch();
                            insertStmt.executeBatch();
                        } catch (SQLException sqlEx) {
                            // A failed batch is logged and count is still reset. The counters keep
                            // including those rows; the file stays for a new run.
                            logger.error("Erro ao executar batch: ", sqlEx);
                            falhou = true;
                        }
                        count = 0;
                        logger.info("ConfApps(s): {} atualizados, {} novos", atualizados, novos);
                    }
                } catch (SQLException sqlEx) {
                    // A failed lookup or insert marks the run as failed, but the loop moves on to
                    // the next line.
                    logger.error("Erro ao executar SQL para linha: {} - {}", linha, sqlEx);
                    falhou = true;
                } finally {

                    // Closing each result set here keeps at most one open at a time. The outer
                    // finally may close the last one again, which JDBC treats as a no-op.
                    if (res != null) {
                        try {
                            res.close();
                        } catch (SQLException sqlEx) {
                            logger.error("Erro ao fechar ResultSet: ", sqlEx);
                        }
                    }
                }
            }

            // Sends what is left after the last full group. For example, 300 lines flush after 118
            // and 236, and the remaining 64 are handled here.
            if (count > 0) {

                try {
                    updateStmt.executeBatch();
                    insertStmt.executeBatch();
                    logger.info("ConfApps(s): {} atualizados, {} novos", atualizados, novos);
                } catch (SQLException sqlEx) {
                    logger.error("Erro ao executar lotes finais: ", sqlEx);
                    falhou = true;
                }
            }

        } catch (IOException | SQLException ex) {
            // Covers failure to open the file, get the connection or prepare any statement, and
            // read errors partway through the file.
            logger.error("Erro durante a operação de salvarConfApps: ", ex);
            falhou = true;
            // Returning here still runs finally, which keeps the input file after this failure.
            return;
        } finally {

            if (res != null) {
                try {
                    res.close();// fechar o ResultSet da pesquisa.
                } catch (SQLException sqlEx) {
                    logger.error("Erro ao fechar res: ", sqlEx);
                }
            }
            // Com falha no banco ou na leitura o arquivo fica, para nova tentativa
            File fileTxt = new File(FILENAME);
            // Deletion needs falhou still false and a successful delete. A delete that fails just
            // leaves the file and logs nothing.
            if (!falhou && fileTxt.delete()) {
                logger.info("{} foi deletado!", fileTxt.getName());
            }
            linha = null;
            campos = null;
            logger.info("{} Registro(s) cadastrado(s)", novos);
            logger.info("{} Registro(s) atualizado(s)", atualizados);
            logger.info("Finalizando salvarConfApps");

        }

    }

    /**
     * Deletes confapps rows by tipo and email. Each line must have four fields with an integer
     * first, although only tipo and email feed the statement; shorter lines are logged at info
     * level and skipped.
     */
    public void deletarConfApps(String FILENAME) throws IOException {
        int deletados = 0;
        int count = 0;
        int batchsize = 118;
        String linha = null;
        String[] campos = null;
        ResultSet res = null;
        boolean falhou = false;

        try (
            BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(FILENAME), java.nio.charset.StandardCharsets.ISO_8859_1));
            Connection connection = ConexaoPropertiesHikari.getConnection();
            PreparedStatement deleteStmt = connection.prepareStatement("DELETE FROM confapps WHERE tipo=? AND email=?")
        ) {

            while ((linha = reader.readLine()) != null) {

                try {
                    campos = SEPARADOR_CAMPOS.split(linha, -1);
                    recnum = Integer.parseInt(campos[0]);
                    tipo = campos[1];
                    email = campos[2];
                    senha = campos[3];
                } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
                    // The tipo and email shown are the field values at that moment. They can still
                    // be the previous line's when parsing stopped before them.
                    logger.info(exception + " Tipo:" + this.tipo + " Email:" + this.email);
                    continue;
                }

                try {
                    deleteStmt.setString(1, tipo);
                    deleteStmt.setString(2, email);
                    // Every parsed line is queued and counted in deletados, even when no row
                    // matches its key.
                    deleteStmt.addBatch();
                    deletados++;

                    if (++count == batchsize) {
                        // A batch error jumps to the catch below, marking the run failed; the loop
                        // carries on with later lines.
                        deleteStmt.executeBatch();
                        count = 0;
                        logger.info("ConfApp(s):" + deletados);
                    }
                } catch (SQLException e) {
                    logger.error("Erro durante a operação: ", e);
                    falhou = true;
                } finally {
                    if (res != null) {
                        res.close();
                    }
                }
            }

            // Sends the remaining deletes, always fewer than 118.
            if (count > 0) {
                deleteStmt.executeBatch();
                logger.info("ConfApp(s):" + deletados);
            }

            connection.close();
            deleteStmt.close();

        } catch (IOException | SQLException ex) {
            // Unlike salvarConfApps, this catch does not return, so control falls through to the
            // file check below.
            logger.error("Erro: ", ex);
            falhou = true;
        }
        // Com falha no banco ou na leitura o arquivo fica, para nova tentativa
        File fileTxt = new File(FILENAME);
        if(!falhou && fileTxt.delete()){
            logger.info("{} foi deletado!",fileTxt.getName());
        }

    }

}
