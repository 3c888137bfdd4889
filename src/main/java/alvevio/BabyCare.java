/*
 * Syncs the babycare table from ISO-8859-1 text files whose lines hold fields joined by the
 * literal },{. salvarBabyCare upserts by the key (matricula, numero): a select finds the row id,
 * then the line is queued on either the update batch or the insert batch. Both batches run after
 * every 118 lines and once more at the end. deletarBabyCare reads key pairs and deletes matching
 * rows. Parsed values live in instance fields shared by both methods, and each method ends by
 * deleting its input file.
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
import java.sql.Statement;
import java.util.regex.Pattern;

import org.slf4j.LoggerFactory;

public class BabyCare implements AutoCloseable {

    private static final Pattern SEPARADOR_CAMPOS = Pattern.compile(Pattern.quote("},{"));
    private static final org.slf4j.Logger logger = LoggerFactory.getLogger(BabyCare.class);

    private int recnum;
    private int matricula;
    private int numero;
    private int aluno_style;
    private String afinidade;
    private String nome;
    private String telefone;
    private String identidade;
    private String foto;
    private int nome_style;
    private String cpf;
    private String mascara;

    /**
     * Existing rows are updated, not skipped. Every accepted line counts toward the 118-line
     * batch, and the input file is removed even after errors.
     */
    public void salvarBabyCare(String FILENAME) throws IOException {
        logger.info("Iniciando salvarBabyCare");

        int atualizados = 0;
        int novos = 0;
        int count = 0;
        int batchsize = 118;

        String linha = null;
        String[] campos = null;
        ResultSet res = null;

        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(FILENAME), StandardCharsets.ISO_8859_1));
                Connection connection = ConexaoPropertiesHikari.getConnection();
                PreparedStatement selectStmt = connection.prepareStatement(
                        "SELECT id FROM babycare WHERE matricula=? AND numero=?");
                PreparedStatement updateStmt = connection.prepareStatement(
                        "UPDATE babycare SET recnum=?, matricula=?, numero=?, aluno_style=?, afinidade=?, nome=?, telefone=?, identidade=?, foto=?, nome_style=?, cpf=?, mascara=? WHERE id=?");
                PreparedStatement insertStmt = connection.prepareStatement(
                        "INSERT INTO babycare (recnum,matricula,numero,aluno_style,afinidade,nome,telefone,identidade,foto,nome_style,cpf,mascara) VALUES (?,?,?,?,?,?,?,?,?,?, ?,?)");) {

            while ((linha = reader.readLine()) != null) {
                try {
                    // With the limit -1, trailing empty fields survive, so an empty last mascara
                    // still yields 12 fields. A line with fewer fields, or a non-numeric number,
                    // is logged and skipped without counting toward the batch.
                    campos = SEPARADOR_CAMPOS.split(linha, -1);
                    recnum = Integer.parseInt(campos[0]);
                    matricula = Integer.parseInt(campos[1]);
                    numero = Integer.parseInt(campos[2]);
                    aluno_style = Integer.parseInt(campos[3]);
                    afinidade = campos[4];
                    nome = campos[5];
                    telefone = campos[6];
                    identidade = campos[7];
                    foto = campos[8];
                    nome_style = Integer.parseInt(campos[9]);
                    cpf = campos[10];
                    mascara = campos[11];
                } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
                    logger.error("Erro ao processar linha: {} - {}", linha, exception);
                    continue;
                }

                selectStmt.setInt(1, matricula);
                selectStmt.setInt(2, numero);

                try {
                    // Queued batches have not been sent when this select runs. A key repeated
                    // within the same 118-line window is therefore not found and is queued for
                    // insert a second time. Across windows, the earlier batch has already run, and
                    // the repeat becomes an update.
                    res = selectStmt.executeQuery();

                    if (res.next()) {
                        updateStmt.setInt(1, recnum);
                        updateStmt.setInt(2, matricula);
                        updateStmt.setInt(3, numero);
                        updateStmt.setInt(4, aluno_style);
                        updateStmt.setString(5, afinidade);
                        updateStmt.setString(6, nome);
                        updateStmt.setString(7, telefone);
                        updateStmt.setString(8, identidade);
                        updateStmt.setString(9, foto);
                        updateStmt.setInt(10, nome_style);
                        updateStmt.setString(11, cpf);
                        updateStmt.setString(12, mascara);
                        // The id found by the select becomes the WHERE id, so the update targets
                        // that one row even though matricula and numero are rewritten too.
                        updateStmt.setInt(13, res.getInt(1));
                        updateStmt.addBatch();
                        atualizados++;
                    } else {
                        insertStmt.setInt(1, recnum);
                        insertStmt.setInt(2, matricula);
                        insertStmt.setInt(3, numero);
                        insertStmt.setInt(4, aluno_style);
                        insertStmt.setString(5, afinidade);
                        insertStmt.setString(6, nome);
                        insertStmt.setString(7, telefone);
                        insertStmt.setString(8, identidade);
                        insertStmt.setString(9, foto);
                        insertStmt.setInt(10, nome_style);
                        insertStmt.setString(11, cpf);
                        insertStmt.setString(12, mascara);
                        insertStmt.addBatch();
                        novos++;
                    }

                    // count rises for updates and inserts alike, so the batches run after every
                    // 118 accepted lines. Updates go first. If the update batch throws, the insert
                    // batch is not executed in that round and the error is only logged.
                    if (++count == batchsize) {
                        try {
                            updateStmt.executeBatch();
                            insertStmt.executeBatch();
                        } catch (SQLException sqlEx) {
                            logger.error("Erro ao executar batch: ", sqlEx);
                        }
                        count = 0;
                        logger.info("BabyCare(s): {} atualizados, {} novos", atualizados, novos);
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

            // Sends whatever the last partial window queued. For example, 250 accepted lines give
            // two full runs of 118 and a final run of 14.
            if (count > 0) {
                try {
                    updateStmt.executeBatch();
                    insertStmt.executeBatch();
                    logger.info("BabyCare(s): {} atualizados, {} novos", atualizados, novos);
                } catch (SQLException sqlEx) {
                    logger.error("Erro ao executar lotes finais: ", sqlEx);
                }
            }

        } catch (IOException | SQLException ex) {
            logger.error("Erro durante a operação de salvarBabyCare: ", ex);
        } finally {
            if (res != null) {
                try {
                    res.close();
                } catch (SQLException sqlEx) {
                    logger.error("Erro ao fechar res: ", sqlEx);
                }
            }

            // This runs in the finally block, so the file is removed whether or not errors
            // occurred.
            File fileTxt = new File(FILENAME);
            if (fileTxt.delete()) {
                logger.info("{} foi deletado!", fileTxt.getName());
            }

            linha = null;
            campos = null;

            logger.info("{} Registro(s) cadastrado(s)", novos);
            logger.info("{} Registro(s) atualizado(s)", atualizados);
            logger.info("Finalizando salvarBabyCare");
        }
    }

    /**
     * Each line holds matricula},{numero. The values are parsed to int and concatenated into the
     * SQL, so "1234},{2" gives WHERE matricula = 1234 AND numero = 2. A parse error is not caught
     * and leaves the method before the file is deleted. A failed delete is logged and the next
     * line follows. A failed select ends the loop, and the file is still deleted.
     */
    public void deletarBabyCare(String FILENAME) throws IOException {

        int deletados = 0;

        String linha;
        String[] campos = null;
        ResultSet res;

        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(FILENAME), StandardCharsets.ISO_8859_1))) {
            try (
                    Connection connection = ConexaoPropertiesHikari.getConnection()) {
                // One Statement serves every select. Running a new query on it closes the previous
                // ResultSet, as JDBC specifies.
                Statement stm = connection.createStatement();

                while ((linha = reader.readLine()) != null) {
                    campos = SEPARADOR_CAMPOS.split(linha, -1);
                    matricula = Integer.parseInt(campos[0]);
                    numero = Integer.parseInt(campos[1]);

                    String cmd = "SELECT matricula from babycare WHERE  matricula = " + matricula + " AND numero = " + numero;
                    res = stm.executeQuery(cmd);

                    if (res.next()) {
                        String queryDelete = "DELETE from babycare WHERE  matricula = " + matricula + " AND numero = " + numero;
                        try (PreparedStatement pstmt = connection.prepareStatement(queryDelete)) {
                            pstmt.execute();
                            deletados++;
                            logger.info(" Matrícula:" + matricula + " Número:" + numero + " excluída");
                            pstmt.close();
                        } catch (SQLException e) {
                            logger.error("Erro durante a operação: ", e);
                        }
                    }
                }
                connection.close();

            } catch (SQLException ex) {
                logger.error("Erro: ", ex);
            }
        }
        File fileTxt = new File(FILENAME);
        if (fileTxt.delete()) {
            logger.info("{} foi deletado!", fileTxt.getName());
        }
    }

    /**
     * Only logs. Both methods manage their own connections.
     */
    @Override
    public void close() {
        logger.info("Recursos liberados em BabyCare.");
    }

}
