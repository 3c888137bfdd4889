/*
 * Loads a text file read as ISO-8859-1 in which each line holds ocoralun fields separated by the
 * literal "},{", then either upserts those rows or deletes them by recnum, removing the input file
 * afterwards in both cases. salvarOcoralun looks each line up by matricula, cod_ocorrencia, data
 * and hora. It skips lines identical to the stored row, queues an update by id or an insert, and
 * flushes both batches every BATCH_SIZE queued lines and once more at the end. deletarOcoralun
 * uses only the first field of each line. close holds no resources and only logs.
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
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OcorAlun implements AutoCloseable {
    /**
     * Quoting makes the braces and comma literal; the split limit of -1 used with it keeps
     * trailing empty fields so field positions stay fixed.
     */
    private static final Pattern SEPARADOR_CAMPOS = Pattern.compile(Pattern.quote("},{"));

    private static final Logger logger = LoggerFactory.getLogger(OcorAlun.class);
    /**
     * Counts updates and inserts together; when the combined count reaches it, both batches run.
     */
    private static final int BATCH_SIZE = 118;

    public void salvarOcoralun(String FILENAME) throws IOException {
        logger.info("Iniciando salvarOcoralun");
        int atualizados = 0;
        int novos = 0;
        String[] campos;
        int count = 0;
        // Declared outside the loop so the finally block can close the last result set; each new
        // executeQuery on selectStmt closes the previous one under JDBC rules.
        ResultSet res = null;

        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(new FileInputStream(FILENAME), java.nio.charset.StandardCharsets.ISO_8859_1));
             Connection connection = ConexaoPropertiesHikari.getConnection();
             PreparedStatement selectStmt = connection.prepareStatement("SELECT * FROM ocoralun WHERE matricula=? AND cod_ocorrencia=? AND data=? AND hora=?");
             PreparedStatement updateStmt = connection.prepareStatement("UPDATE ocoralun SET recnum=?, codigo_usuario=?, setor_usuario=?, status=?, data_Inicial=?, hora_Inicial=?, data_Final=?,hora_Final=?, data_Retorno=?, retornou=?, texto=?, perm_internet=?, perm_outr_Setor=?, codig_professor=?, aluno_leu=?, pai_leu=?, mae_leu=?, responsavel_leu=?, cpf_responsavel=?  WHERE id=?");
             PreparedStatement insertStmt = connection.prepareStatement("INSERT INTO ocoralun (recnum, matricula, cod_ocorrencia, data, hora, codigo_usuario, setor_usuario, status, data_Inicial, hora_Inicial, data_Final, hora_Final, data_Retorno, retornou, texto, perm_internet, perm_outr_Setor, codig_professor, aluno_leu, pai_leu, mae_leu, responsavel_leu, cpf_responsavel) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ? )")) {

            String linha;
            while ((linha = reader.readLine()) != null) {
                try {
                    // A line needs at least 23 fields; fewer raises ArrayIndexOutOfBoundsException
                    // and a non-numeric int field raises NumberFormatException, both caught at the
                    // end of the loop body so only that line is skipped.
                    campos = SEPARADOR_CAMPOS.split(linha, -1);
                    int recnum = Integer.parseInt(campos[0]);
                    int matricula = Integer.parseInt(campos[1]);
                    int cod_ocorrencia = Integer.parseInt(campos[2]);
                    String data = campos[3];
                    String hora = campos[4];
                    int codigo_usuario = Integer.parseInt(campos[5]);
                    String setor_usuario = campos[6];
                    String status = campos[7];
                    String data_Inicial = campos[8];
                    String hora_Inicial = campos[9];
                    String data_Final = campos[10];
                    String hora_Final = campos[11];
                    String data_Retorno = campos[12];
                    String retornou = campos[13];
                    // The pattern has no special characters, so the literal text "/r/n" in the
                    // file becomes a real CRLF, restoring multi-line text.
                    String texto = campos[14].replaceAll("/r/n", "\r\n");
                    String perm_internet = campos[15];
                    String perm_outr_Setor = campos[16];
                    int codig_professor = Integer.parseInt(campos[17]);
                    String aluno_leu = campos[18];
                    String pai_leu = campos[19];
                    String mae_leu = campos[20];
                    String responsavel_leu = campos[21];
                    String cpf_responsavel = campos[22];

                    selectStmt.setInt(1, matricula);
                    selectStmt.setInt(2, cod_ocorrencia);
                    selectStmt.setString(3, data);
                    selectStmt.setString(4, hora);

                    try {
                        res = selectStmt.executeQuery();

                        if (res.next()) {
                            ResultSetMetaData metaData = res.getMetaData();
                            StringBuilder result = new StringBuilder();

                            // Rebuilds the stored row in the file's format, skipping column 1,
                            // which is read as the id further down. Each value is followed by
                            // "},{", including the last, and nulls become "null", so the
                            // comparison only matches a line written in that exact form and column
                            // order.
                            for (int i = 2; i <= metaData.getColumnCount(); i++) {
                                result.append(res.getString(i)).append("},{");
                            }

                            // Unchanged rows are skipped before count is incremented, so they
                            // neither queue a statement nor advance the batch counter.
                            if (result.toString().equals(linha)) {
                                continue;
                            }

                            updateStmt.setInt(1, recnum);
                            updateStmt.setInt(2, codigo_usuario);
                            updateStmt.setString(3, setor_usuario);
                            updateStmt.setString(4, status);

                            // Ten spaces, the literal "null" or an empty value are bound as SQL
                            // NULL. Anything else is passed as text for the database to convert.
                            // The same rule is applied to every date and *_leu field below.
                            if (!data_Inicial.equals("          ") && !data_Inicial.equals("null") && !data_Inicial.isEmpty()) {
                                updateStmt.setString(5, data_Inicial);
                            } else {
                                updateStmt.setNull(5, java.sql.Types.DATE);
                            }
                            updateStmt.setString(6, hora_Inicial);

                            if (!data_Final.equals("          ") && !data_Final.equals("null") && !data_Final.isEmpty()) {
                                updateStmt.setString(7, data_Final);
                            } else {
                                updateStmt.setNull(7, java.sql.Types.DATE);
                            }
                            updateStmt.setString(8, hora_Final);

                            if (!data_Retorno.equals("          ") && !data_Retorno.equals("null") && !data_Retorno.isEmpty()) {
                                updateStmt.setString(9, data_Retorno);
                            } else {
                                updateStmt.setNull(9, java.sql.Types.DATE);
                            }

                            updateStmt.setString(10, retornou);
                            updateStmt.setString(11, texto);
                            updateStmt.setString(12, perm_internet);
                            updateStmt.setString(13, perm_outr_Setor);
                            updateStmt.setInt(14, codig_professor);

                            if (!aluno_leu.equals("          ") && !aluno_leu.equals("null") && !aluno_leu.isEmpty()) {
                                updateStmt.setString(15, aluno_leu);
                            } else {
                                updateStmt.setNull(15, java.sql.Types.DATE);
                            }
                            if (!pai_leu.equals("          ") && !pai_leu.equals("null") && !pai_leu.isEmpty()) {
                                updateStmt.setString(16, pai_leu);
                            } else {
                                updateStmt.setNull(16, java.sql.Types.DATE);
                            }
                            if (!mae_leu.equals("          ") && !mae_leu.equals("null") && !mae_leu.isEmpty()) {
                                updateStmt.setString(17, mae_leu);
                            } else {
                                updateStmt.setNull(17, java.sql.Types.DATE);
                            }
                            if (!responsavel_leu.equals("          ") && !responsavel_leu.equals("null") && !responsavel_leu.isEmpty()) {
                                updateStmt.setString(18, responsavel_leu);
                            } else {
                                updateStmt.setNull(18, java.sql.Types.DATE);
                            }
                            updateStmt.setString(19, cpf_responsavel);
                            // The update targets the id of the row matched by the four-field
                            // lookup, not recnum.
                            updateStmt.setInt(20, res.getInt(1));
                            updateStmt.addBatch();
                            // Counts queued statements, not rows the database confirmed.
                            atualizados++;
                        } else {
                            insertStmt.setInt(1, recnum);
                            insertStmt.setInt(2, matricula);
                            insertStmt.setInt(3, cod_ocorrencia);

                            // Only the insert applies the blank rule to data, because the update
                            // never rewrites the lookup key.
                            if (!data.equals("          ") && !data.equals("null") && !data.isEmpty()) {
                                insertStmt.setString(4, data);
                            } else {
                                insertStmt.setNull(4, java.sql.Types.DATE);
                            }

                            insertStmt.setString(5, hora);
                            insertStmt.setInt(6, codigo_usuario);
                            insertStmt.setString(7, setor_usuario);
                            insertStmt.setString(8, status);
                            if (!data_Inicial.equals("          ") && !data_Inicial.equals("null") && !data_Inicial.isEmpty()) {
                                insertStmt.setString(9, data_Inicial);
                            } else {
                                insertStmt.setNull(9, java.sql.Types.DATE);
                            }
                            insertStmt.setString(10, hora_Inicial);

                            if (!data_Final.equals("          ") && !data_Final.equals("null") && !data_Final.isEmpty()) {
                                insertStmt.setString(11, data_Final);
                            } else {
                                insertStmt.setNull(11, java.sql.Types.DATE);
                            }
                            insertStmt.setString(12, hora_Final);

                            if (!data_Retorno.equals("          ") && !data_Retorno.equals("null") && !data_Retorno.isEmpty()) {
                                insertStmt.setString(13, data_Retorno);
                            } else {
                                insertStmt.setNull(13, java.sql.Types.DATE);
                            }
                            insertStmt.setString(14, retornou);
                            insertStmt.setString(15, texto);
                            insertStmt.setString(16, perm_internet);
                            insertStmt.setString(17, perm_outr_Setor);
                            insertStmt.setInt(18, codig_professor);

                            if (!aluno_leu.equals("          ") && !aluno_leu.equals("null") && !aluno_leu.isEmpty()) {
                                insertStmt.setString(19, aluno_leu);
                            } else {
                                insertStmt.setNull(19, java.sql.Types.DATE);
                            }
                            if (!pai_leu.equals("          ") && !pai_leu.equals("null") && !pai_leu.isEmpty()) {
                                insertStmt.setString(20, pai_leu);
                            } else {
                                insertStmt.setNull(20, java.sql.Types.DATE);
                            }

                            if (!mae_leu.equals("          ") && !mae_leu.equals("null") && !mae_leu.isEmpty()) {
                                insertStmt.setString(21, mae_leu);
                            } else {
                                insertStmt.setNull(21, java.sql.Types.DATE);
                            }

                            if (!responsavel_leu.equals("          ") && !responsavel_leu.equals("null") && !responsavel_leu.isEmpty()) {
                                insertStmt.setString(22, responsavel_leu);
                            } else {
                                insertStmt.setNull(22, java.sql.Types.DATE);
                            }
                            insertStmt.setString(23, cpf_responsavel);
                            insertStmt.addBatch();
                            novos++;
                        }

                        // Counts lines queued since the last flush; both batches run together even
                        // if one of them is empty.
                        count++;
                        if (count == BATCH_SIZE) {
                            updateStmt.executeBatch();
                            insertStmt.executeBatch();
                            count = 0;
                            logger.info("OcorAlun(s): {}", (atualizados + novos));
                        }
                    } catch (SQLException e) {
                        // A database error on one line is logged and reading continues with the
                        // next line.
                        logger.error("Erro ao salvar: ", e);
                    }
                } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
                    logger.error("Erro ao processar linha: {} - {}", linha, exception);
                }
            }

            // Sends whatever was queued after the last full batch.
            if (count > 0) {
                updateStmt.executeBatch();
                insertStmt.executeBatch();
                logger.info("OcorAlun(s): {}", (atualizados + novos));
            }
        } catch (IOException | SQLException ex) {
            // Errors opening the file or connection, or during the final flush, are logged and not
            // rethrown, so the declared IOException does not reach the caller from here.
            logger.error("Erro: ", ex);
        } finally {
            if (res != null) {
                try {
                    res.close();
                } catch (SQLException sqlEx) {
                    logger.error("Erro ao fechar res: ", sqlEx);
                }
            }
            // Runs in finally, so the input file is deleted even after a failure partway through.
            File fileTxt = new File(FILENAME);
            if (fileTxt.delete()) {
                logger.info("{} foi deletado!", fileTxt.getName());
            }
            // These totals are the queued counts, including any lines whose batch later failed.
            logger.info("{} Registro(s) cadastrado(s)", novos);
            logger.info("{} Registro(s) atualizado(s)", atualizados);
            logger.info("Finalizando salvarOcoralun");
        }
    }

    /**
     * Unlike salvarOcoralun, there is no per-line catch, so a malformed first field throws
     * NumberFormatException out of the method before the file is deleted.
     */
    public void deletarOcoralun(String FILENAME) throws IOException {
        logger.info("Iniciando deletarOcoralun");
        int deletados = 0;
        String[] campos;

        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(new FileInputStream(FILENAME), java.nio.charset.StandardCharsets.ISO_8859_1))) {
            try (Connection connection = ConexaoPropertiesHikari.getConnection()) {
                Statement stm = connection.createStatement();
                String linha;
                while ((linha = reader.readLine()) != null) {
                    campos = SEPARADOR_CAMPOS.split(linha, -1);
                    int recnum = Integer.parseInt(campos[0]);
                    // recnum is a parsed int, so the concatenated query text holds only its
                    // digits.
                    String cmd = "SELECT recnum FROM ocoralun WHERE recnum=" + recnum;
                    System.out.println(cmd);
                    ResultSet res = stm.executeQuery(cmd);
                    System.out.println("Entrou:" + res);
                    // A delete is issued only when the recnum exists; missing ones are skipped
                    // without counting.
                    if (res.next()) {
                        String queryDelete = "DELETE FROM ocoralun WHERE recnum=" + recnum;
                        System.out.println(queryDelete);
                        try (PreparedStatement pstmt = connection.prepareStatement(queryDelete)) {
                            System.out.println(pstmt);
                            pstmt.executeUpdate();
                            deletados++;
                            logger.info("Aluno(a) excluído(a): {}", deletados);
                            pstmt.close();
                        } catch (SQLException e) {
                            // A failed delete is logged and the remaining lines are still
                            // processed.
                            logger.error("Erro durante a operação: ", e);
                        }
                    }
                }
                connection.close();
            } catch (SQLException ex) {
                // A database error ends the loop early, but execution continues to the file
                // deletion below.
                logger.error("Erro: ", ex);
            }
        }
        // Reached after normal completion or a caught SQLException, so the file is removed in both
        // cases.
        File fileTxt = new File(FILENAME);
        if (fileTxt.delete()) {
            logger.info("{} foi deletado!", fileTxt.getName());
        }
        logger.info("{} Registro excluído", deletados);
        logger.info("Finalizando deletarOcoralun");
    }

    @Override
    public void close() {
        logger.info("Recursos liberados em OcorAlun.");
    }

}
