/*
 * Loads and removes municipality rows in the siafi table from text files whose fields are
 * separated by "},{". salvarSiafi puts each line into the instance fields and looks the row up by
 * uf and nome_municipio. It then queues an update or inserts the row at once. deletarSiafi reads
 * uf and name pairs and deletes the matching rows. Each method opens its own connection through
 * ConexaoPropertiesHikari, and each deletes the input file at the end only if no failure was
 * recorded. close only logs.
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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Siafi implements AutoCloseable {

    /**
     * The separator is quoted, so braces and the comma match literally and not as regex syntax.
     * For example, "7},{123},{A},{SC},{99" splits into the five fields 7, 123, A, SC and 99.
     */
    private static final Pattern SEPARADOR_CAMPOS = Pattern.compile(Pattern.quote("},{"));

    private static final Logger logger = LoggerFactory.getLogger(alvevio.Siafi.class);

    /**
     * These fields hold the values of the line being processed. Each line overwrites them, and
     * both methods write to them, so they only mean something during a call.
     */
    private int recnum;
    private String cod_municipio;
    private String nome_municipio;
    private String uf;
    private String cnpj;

    public Siafi() {
    }


    /**
     * Each line holds recnum, cod_municipio, nome_municipio, uf and cnpj, read as ISO-8859-1. A
     * row with the same uf and name is updated, otherwise one is inserted. After a database or read
     * failure the file stays.
     */
    public void salvarSiafi(String FILENAME) throws IOException {

        logger.info("Iniciando salvarSiafi");
        int atualizados = 0;
        int novos = 0;
        int count = 0;
        // Counts the lines that reached an update or an insert since the last flush. At 118, the
        // queued updates are sent.
        int batchsize = 118;
        String linha = null;
        String[] campos = null;
        // Declared outside the loop so that both the per-line finally and the outer finally can
        // close the last result set. Under JDBC, closing a result set that is already closed has
        // no effect.
        ResultSet res = null;
        // Decides whether the input file is deleted at the end. Only database or read errors set
        // it.
        boolean falhou = false;

        try (
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(
                                new java.io.FileInputStream(FILENAME),
                                java.nio.charset.StandardCharsets.ISO_8859_1
                        )
                );

                // Adoção do try-with-resources para fechar automaticamente
                Connection connection = ConexaoPropertiesHikari.getConnection();

                PreparedStatement selectStmt = connection.prepareStatement("SELECT id FROM siafi WHERE uf=? AND nome_municipio=?");
                PreparedStatement updateStmt = connection.prepareStatement("UPDATE siafi SET recnum=?,cod_municipio=?, cnpj=? WHERE id=?");
                PreparedStatement insertStmt = connection.prepareStatement("INSERT INTO siafi (recnum, cod_municipio, nome_municipio, uf, cnpj) VALUES (?,?,?,?,?)")
        ) {

            while ((linha = reader.readLine()) != null) {
                try {
                    // A limit of -1 keeps trailing empty fields. So "3},{10},{X},{SC},{" gives
                    // five fields with an empty cnpj, instead of four fields, which would throw on
                    // campos[4].
                    campos = SEPARADOR_CAMPOS.split(linha, -1);

                    // Lines with fewer than five fields, or with a non-numeric recnum, are logged
                    // and skipped without setting falhou. Bad lines alone therefore do not keep
                    // the file.
                    recnum = Integer.parseInt(campos[0]);
                    cod_municipio = campos[1];
                    nome_municipio = campos[2];
                    uf = campos[3];
                    cnpj = campos[4];

                } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
                    logger.error("Erro ao processar linha: {} - {}", linha, exception);
                    continue;
                }

                // Apostrophes become ’ before the select and the insert, so lookups and stored
                // names use the same form. deletarSiafi does the same replacement, so its lookups
                // match.
                nome_municipio = nome_municipio.replaceAll("'", "’");
                nome_municipio = nome_municipio.replaceAll("'", "'");


                selectStmt.setString(1, uf);
                selectStmt.setString(2, nome_municipio);

                try {
                    res = selectStmt.executeQuery();
                    if (res.next()) {
                        updateStmt.setInt(1, recnum);
                        updateStmt.setString(2, cod_municipio);
                        updateStmt.setString(3, cnpj);
                        // Uses the id of the first matching row. If several rows share uf and
                        // name, only that one is updated.
                        updateStmt.setInt(4, res.getInt(1));
                        updateStmt.addBatch();
                        // The counters count rows queued or inserted, not rows confirmed by the
                        // batch result.
                        atualizados++;
                    } else {
                        insertStmt.setInt(1, recnum);
                        insertStmt.setString(2, cod_municipio);
                        insertStmt.setString(3, nome_municipio);
                        insertStmt.setString(4, uf);
                        insertStmt.setString(5, cnpj);
                        insertStmt.executeUpdate();
                        novos++;
                    }

                    // A new uf and name pair is inserted at once, so the select sees it when the
                    // pair repeats later in the file; only updates wait in the batch.
                    count++;
                    if (count == batchsize) {
                        try {
                            // Inserts are run with executeUpdate and never added to insertStmt's
                            // batch, so its executeBatch here and at the end of the file has
                            // nothing to send.
                            updateStmt.executeBatch();
                            insertStmt.executeBatch();
                        } catch (SQLException sqlEx) {
                            logger.error("Erro ao executar batch: ", sqlEx);
                            // The failure keeps the file for another run, but reading continues
                            // with the next line.
                            falhou = true;
                        }
                        count = 0;

                        logger.info("Siaf(s): {} atualizados, {} novos", atualizados, novos);
                    }

                } catch (SQLException sqlEx) {
                    logger.error("Erro ao executar SQL para linha: {} - {}", linha, sqlEx);
                    // A per-line error is logged and marked, and the loop goes on with the next
                    // line.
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

            // Sends the updates left after the last full block. For example, 250 valid lines flush
            // at 118 and 236, and the last 14 go here.
            if (count > 0) {
                try {
                    updateStmt.executeBatch();
                    insertStmt.executeBatch();
                    logger.info("Siaf(s): {} atualizados, {} novos", atualizados, novos);
                } catch (SQLException sqlEx) {
                    logger.error("Erro ao executar lotes finais: ", sqlEx);
                    falhou = true;
                }
            }

        } catch (IOException | SQLException ex) {
            // Also reached when the file cannot be opened or no connection is obtained. Nothing is
            // then processed and the file is kept.
            logger.error("Erro durante a operação de salvarSiaf: ", ex);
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

            // A failed delete is not logged.
            if (!falhou && fileTxt.delete()) {
                logger.info("{} foi deletado!", fileTxt.getName());
            }

            linha = null;
            campos = null;
            logger.info("{} Registro(s) cadastrado(s)", novos);
            logger.info("{} Registro(s) atualizado(s)", atualizados);
            logger.info("Finalizando salvarSiaf");
        }
    }

    /**
     * Each line holds uf then nome_municipio, and one DELETE removes every row with that pair.
     * deletados counts lines whose pair existed, not rows removed. A line without the separator
     * throws ArrayIndexOutOfBoundsException out of the method, and so does a read IOException; the
     * file-deletion step is then never reached.
     */
    public void deletarSiafi(String FILENAME) throws IOException {
        int deletados = 0;
        boolean falhou = false;

        String[] campos = null;

        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new java.io.FileInputStream(FILENAME), java.nio.charset.StandardCharsets.ISO_8859_1))) {
            try (final Connection connection = ConexaoPropertiesHikari.getConnection()) {
                String cmd = "SELECT id from siafi WHERE  uf= ? AND nome_municipio = ?";
                PreparedStatement stm = connection.prepareStatement(cmd);

                String linha;

                while ((linha = reader.readLine()) != null) {

                    campos = SEPARADOR_CAMPOS.split(linha, -1);

                    uf = campos[0];
                    // Applies the same apostrophe replacement as salvarSiafi, so names stored by
                    // it are found.
                    nome_municipio = campos[1].replaceAll("'", "’");

                    System.out.println(cmd);
                    stm.setString(1, uf);
                    stm.setString(2, nome_municipio);
                    ResultSet res = stm.executeQuery();
                    System.out.println("Entrou:" + res);

                    // The select only checks that the pair exists; the delete repeats the same two
                    // values.
                    if (res.next()) {
                        String queryDelete = "DELETE from siafi WHERE  uf= ? AND nome_municipio = ?";
                        System.out.println(queryDelete);
                        try (PreparedStatement pstmt = connection.prepareStatement(queryDelete)) {
                            pstmt.setString(1, uf);
                            pstmt.setString(2, nome_municipio);
                            System.out.println(pstmt);
                            pstmt.executeUpdate();
                            deletados++;
                            logger.info("Siafi excluída: {}", deletados);
                            pstmt.close();
                        } catch (SQLException e) {
                            logger.error("Erro durante a operação: ", e);
                            // A failed delete keeps the file, and the remaining lines are still
                            // handled.
                            falhou = true;
                        }
                    }

                }
                connection.close();
            } catch (SQLException ex) {
                logger.error("Erro: ", ex);
                // An SQLException from the connection or the select ends the loop and keeps the
                // file.
                falhou = true;
            }

        }

        // Com falha no banco o arquivo fica, para nova tentativa
        File fileTxt = new File(FILENAME);

        if (!falhou && fileTxt.delete()) {
            logger.info("{} foi deletado!", fileTxt.getName());
        }

        System.out.println(deletados + " Registro excluído");
    }


    /**
     * No resource is held between calls; each method opens and closes its own connection, so this
     * only logs.
     */
    @Override
    public void close() {

        logger.info("Recursos liberados em Siafi.");

    }

}
