/*
 * Loads notices from a text file into the comunicados table through a connection from
 * ConexaoPropertiesHikari. Each line is split on the literal "},{" into title, text, link, image
 * path and id_resprec; lines with fewer than five fields or a non-integer link or id are logged
 * and skipped. A row whose image file converts to Base64 is inserted at once, after any pending
 * batch is flushed so file order is kept. Other rows are queued and sent in batches of 118.
 * Deletion of the input file is attempted in the finally block whether or not the run succeeded.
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

import util.FileToBase64Converter;

public class Comunicados {

    /**
     * Quoted so the braces are matched literally rather than read as regex quantifier syntax.
     */
    private static final Pattern SEPARADOR_CAMPOS = Pattern.compile(Pattern.quote("},{"));

    private static final org.slf4j.Logger logger = LoggerFactory.getLogger(Comunicados.class);

    /**
     * Values of the current line. Every line overwrites them, so they only mean something between
     * parsing and binding within one loop pass.
     */
    private String Titulo;
    private String Texto;
    private int link;
    private String Imagem;
    private int id_resprec;

    public void salvarComunicados(String FILENAME) throws IOException {
        logger.info("Iniciando salvarComunicados");
        int novos = 0;
        int count = 0;
        // Rows without an image are flushed every 118. For example, 250 such rows go out as 118,
        // 118 and a final 14 after the loop.
        int batchsize = 118;
        String linha = null;
        String[] campos = null;
        ResultSet res = null;

        try (
            BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(FILENAME), java.nio.charset.StandardCharsets.ISO_8859_1));
            Connection connection = ConexaoPropertiesHikari.getConnection();
            PreparedStatement insertStmt = connection.prepareStatement("INSERT INTO comunicados (titulo, texto, link, imagem, id_resprec, status) VALUES (?, ?, ?, ?, ?, ?)")
        ) {

            while ((linha = reader.readLine()) != null) {

                try {
                    // A limit of -1 keeps trailing empty fields, so "T},{X},{1},{},{9" still
                    // yields five entries with an empty image path. Fewer than five entries throws
                    // ArrayIndexOutOfBoundsException, and the line is skipped.
                    campos = SEPARADOR_CAMPOS.split(linha, -1);
                    Titulo = campos[0];
                    // Turns the literal sequence /r/n stored in the file into a real CRLF line
                    // break in the text.
                    Texto = campos[1].replaceAll("/r/n", "\r\n");
                    link = Integer.parseInt(campos[2]);
                    Imagem = campos[3];
                    id_resprec = Integer.parseInt(campos[4]);
                } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
                    logger.error("Erro ao processar linha: {} - {}", linha, exception);
                    continue;
                }

                try {
                    insertStmt.setString(1, Titulo);
                    insertStmt.setString(2, Texto);
                    insertStmt.setInt(3, link);

                    boolean comImagemBase64 = false;
                    if (Imagem == null) {
                        insertStmt.setNull(4, java.sql.Types.INTEGER);
                    } else {

                        // A path that names no existing file, including an empty path, stores NULL
                        // in the image column instead of failing the row.
                        File imageFile = new File(Imagem);
                        if (!imageFile.exists()) {
                            insertStmt.setNull(4, java.sql.Types.INTEGER);
                        } else {
                            try {
                                String base64String = FileToBase64Converter.convertFileToBase64WithPrefix(Imagem);
                                insertStmt.setString(4, base64String);
                                comImagemBase64 = true;
                            } catch (IOException | IllegalArgumentException imgEx) {
                                logger.error("Erro ao converter imagem {}: {}", Imagem, imgEx.getMessage());
                                // Decisão de fallback: inserir NULL em vez de lançar exceção para a aplicação
                                insertStmt.setNull(4, java.sql.Types.INTEGER);
                            }
                        }
                    }

                    insertStmt.setInt(5, id_resprec);
                    insertStmt.setInt(6, 1);

                    // Registros com imagem são executados imediatamente
                    if (comImagemBase64) {
                        // Executar batch anterior se houver
                        if (count > 0) {
                            insertStmt.executeBatch();
                            count = 0;
                        }
                        // Executar este registro imediatamente
                        insertStmt.executeUpdate();
                        novos++;
                        logger.info("Comunicado(s): {} novos (imagem)", novos);
                    } else {
                        // Registro sem imagem - adicionar ao batch
                        insertStmt.addBatch();
                        novos++;
                        // count holds only queued rows. An image row flushes and resets it first,
                        // so queued rows are never sent after a later immediate insert.
                        if (++count == batchsize) {
                            insertStmt.executeBatch();
                            count = 0;
                            logger.info("Comunicado(s): {} novos", novos);
                        }
                    }
                } catch (SQLException e) {
                    // An SQL error affects only the current line. The loop goes on with the next
                    // line on the same statement.
                    logger.error("Erro durante a operação: ", e);
                }
            }

            // Sends the rows still queued when the file ends, always fewer than 118.
            if (count > 0) {
                insertStmt.executeBatch();
                logger.info("Comunicado(s):  {} novos", novos);
            }

        } catch (SQLException | IOException ex) {
            // Reached when the file or connection cannot be opened, a read fails, or the final
            // batch throws. Returning here still runs the finally block, which tries to delete the
            // file.
            logger.error("Erro: ", ex);
            return;
        } finally {

            if (res != null) {
                try {
                    res.close();
                } catch (SQLException sqlEx) {
                    logger.error("Erro ao fechar res: ", sqlEx);
                }
            }

            // The file is removed regardless of the outcome, so a later call will not find it
            // again.
            File fileTxt = new File(FILENAME);
           if(fileTxt.delete()){
               logger.info("{} foi deletado!",fileTxt.getName());
           }

            linha = null;
            campos = null;

            logger.info("{} Registro(s) cadastrado(s)", novos);
            logger.info("Finalizando salvarComunicados");

        }

    }

}
