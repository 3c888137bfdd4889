/*
 * Loads and removes rows of the termocon table from text files whose fields are separated by
 * "},{", keyed by codigo_usuario. salvarTermoCon parses recnum, codigo_usuario, data and hora from
 * each line and looks up the code. It queues an update or an insert, sending both batches every
 * 118 handled lines and once more at the end. deletarTermoCon reads recnum and codigo_usuario per
 * line and deletes every row with that code. salvarTermoCon deletes the input file whatever
 * happened, and deletarTermoCon does so unless an exception leaves it.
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
import java.sql.Statement;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TermoCon {

    private static final Pattern SEPARADOR_CAMPOS = Pattern.compile(Pattern.quote("},{"));

    private static final Logger logger = LoggerFactory.getLogger(TermoCon.class);

    /**
     * These fields hold the values of the line being processed, and both methods overwrite them.
     */
    private int recnum;
    private int codigo_usuario;
    private String data;
    private String hora;

    public TermoCon() {
    }

    public void salvarTermoCon(String FILENAME) throws IOException {

        logger.info("Iniciando salvarTermoCon");
        int atualizados = 0;
        int novos = 0;
        int count = 0;
        int batchsize = 118;
        String linha = null;
        String[] campos = null;
        // Declared outside the loop so that the outer finally can also close the last result set.
        ResultSet res = null;

        try (
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(
                                new java.io.FileInputStream(FILENAME),
                                java.nio.charset.StandardCharsets.ISO_8859_1
                        )
                );

                // Adoção do try-with-resources para fechar automaticamente
                Connection connection = ConexaoPropertiesHikari.getConnection();

                PreparedStatement selectStmt = connection.prepareStatement("SELECT id FROM termocon WHERE codigo_usuario=?");
                PreparedStatement updateStmt = connection.prepareStatement("UPDATE termocon SET recnum=?, data=?, hora=? WHERE id=?");
                PreparedStatement insertStmt = connection.prepareStatement("INSERT INTO termocon (recnum,codigo_usuario,data,hora) VALUES (?,?,?,?)")
        ) {
            while ((linha = reader.readLine()) != null) {

                try {
                    // A limit of -1 keeps trailing empty fields, so "5},{30},{},{" gives an empty
                    // data and an empty hora instead of too few fields.
                    campos = SEPARADOR_CAMPOS.split(linha, -1);
                    recnum = Integer.parseInt(campos[0]);
                    // Both numbers must parse. A line with fewer than four fields, or with a
                    // non-numeric value, is logged and skipped.
                    codigo_usuario = Integer.parseInt(campos[1]);
                    data = campos[2];
                    hora = campos[3];

                } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
                    logger.error("Erro ao processar linha: {} - {}", linha, exception);
                    continue;
                }

                selectStmt.setInt(1, codigo_usuario);

                try {
                    // Inserts wait in the batch until a flush. Before then, this select does not
                    // find a code inserted earlier in the same block of 118 lines.
                    res = selectStmt.executeQuery();
                    if (res.next()) {
                        updateStmt.setInt(1, recnum);

                        // Ten spaces, "null" or an empty string become SQL NULL; anything else is
                        // sent as text for the database to convert. For example, "          "
                        // gives NULL, but nine spaces are sent as text.
                        if ((data.equals("          ")) || (data.equals("null")) || (data.isEmpty())) {
                            updateStmt.setNull(2, java.sql.Types.DATE);
                        } else {
                            updateStmt.setString(2, data);
                        }

                        // hora is sent unchanged, even when empty.
                        updateStmt.setString(3, hora);

                        // Uses the id of the first matching row only.
                        updateStmt.setInt(4, res.getInt(1));
                        updateStmt.addBatch();
                        atualizados++;
                    } else {
                        insertStmt.setInt(1, recnum);
                        insertStmt.setInt(2, codigo_usuario);

                        if ((data.equals("          ")) || (data.equals("null")) || (data.isEmpty())) {
                            insertStmt.setNull(3, java.sql.Types.DATE);
                        } else {
                            insertStmt.setString(3, data);
                        }
                        insertStmt.setString(4, hora);
                        insertStmt.addBatch();
                        novos++;
                    }

                    count++;
                    // count covers both updates and inserts. At 118, both batches are sent; a
                    // failure is logged and reading continues.
                    if (count == batchsize) {
                        try {
                            updateStmt.executeBatch();
                            insertStmt.executeBatch();
                        } catch (SQLException sqlEx) {
                            logger.error("Erro ao executar batch: ", sqlEx);
                        }
                        count = 0;

                        logger.info("TermoCon(s): {} atualizados, {} novos", atualizados, novos);
                    }

                } catch (SQLException sqlEx) {
                    logger.error("Erro ao executar SQL para linha: {} - {}", linha, sqlEx);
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

            // Sends whatever is queued after the last full block of 118.
            if (count > 0) {
                try {
                    updateStmt.executeBatch();
                    insertStmt.executeBatch();
                    logger.info("TermoCon(s): {} atualizados, {} novos", atualizados, novos);
                } catch (SQLException sqlEx) {
                    logger.error("Erro ao executar lotes finais: ", sqlEx);
                }
            }

        } catch (IOException | SQLException ex) {
            // Also reached when the file cannot be opened or no connection is obtained.
            logger.error("Erro durante a operação de salvarTermoCon: ", ex);
        } finally {
            if (res != null) {
                try {
                    res.close();
                } catch (SQLException sqlEx) {
                    logger.error("Erro ao fechar res: ", sqlEx);
                }
            }

            File fileTxt = new File(FILENAME);

            // There is no failure flag, so the file is deleted after any outcome, including a
            // failed connection before any line was read.
            if (fileTxt.delete()) {
                logger.info("{} foi deletado!", fileTxt.getName());
            }

            linha = null;
            campos = null;
            logger.info("{} Registro(s) cadastrado(s)", novos);
            logger.info("{} Registro(s) atualizado(s)", atualizados);
            logger.info("Finalizando salvarTermoCon");
        }
    }

    /**
     * Each line holds recnum then codigo_usuario. A line with a missing or non-numeric field
     * throws out of the method, and the file-deletion step is then never reached.
     */
    public void deletarTermoCon(String FILENAME) throws IOException {
        int deletados = 0;

        String[] campos = null;

        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new java.io.FileInputStream(FILENAME), java.nio.charset.StandardCharsets.ISO_8859_1))) {
            try (final Connection connection = ConexaoPropertiesHikari.getConnection()) {
                Statement stm = connection.createStatement();

                String linha;

                while ((linha = reader.readLine()) != null) {

                    campos = SEPARADOR_CAMPOS.split(linha, -1);
                    recnum = Integer.parseInt(campos[0]);
                    // recnum must be a valid integer, but the queries use only codigo_usuario.
                    codigo_usuario = Integer.parseInt(campos[1]);

                    // The value added to the SQL text comes from parseInt, so only an integer gets
                    // there.
                    String cmd = "SELECT codigo_usuario from termocon WHERE  codigo_usuario=" + codigo_usuario;
                    ResultSet res = stm.executeQuery(cmd);

                    if (res.next()) {
                        // Removes every row with that code; deletados counts codes found, not rows
                        // removed.
                        String queryDelete = "DELETE from termocon WHERE  codigo_usuario=" + codigo_usuario;

                        try (PreparedStatement pstmt = connection.prepareStatement(queryDelete)) {
                            pstmt.execute();
                            deletados++;
                            logger.info(" TermoCon:" + codigo_usuario + " excluída");
                            pstmt.close();
                        } catch (SQLException e) {
                            logger.error("Erro durante a operação: ", e);
                        }
                    }

                }
                connection.close();
            } catch (SQLException ex) {
                // An SQLException outside the per-line delete ends the loop, yet the file is still
                // deleted below.
                logger.error("Erro: ", ex);
            }

        }

        File fileTxt = new File(FILENAME);

        // Runs after any caught database error; only an exception leaving the method skips it.
        if (fileTxt.delete()) {
            logger.info("{} foi deletado!", fileTxt.getName());
        }
    }

}
