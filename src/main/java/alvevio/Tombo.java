/*
 * Synchronises the tombo table with a text file of records, and deletes tombo rows listed in
 * another file. salvarTombo splits each line on "},{" into nineteen instance fields and looks up
 * the row by cod_tombo. If a row is found it queues an update of all columns keyed by id;
 * otherwise it inserts the row at once. deletarTombo reads only the cod_tombo field of each line
 * and deletes the matching row when one exists. Both methods delete their input file only when no
 * failure was flagged during the run.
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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Tombo implements AutoCloseable {

    /**
     * Quoted because braces are regex metacharacters. Limit -1 keeps empty fields, so blank
     * trailing columns still count toward the nineteen indexes.
     */
    private static final Pattern SEPARADOR_CAMPOS = Pattern.compile(Pattern.quote("},{"));
    private static final Logger logger = LoggerFactory.getLogger(Tombo.class);
    /**
     * Per-line scratch values, shared between the parse step and the statement binds, and
     * overwritten by every line.
     */
    private int recnum;
    private int cod_tombo;
    private int cod_livro;
    private int codigo_escola;
    private String localizacao1;
    private String localizacao2;
    private String localizacao3;
    private String localizacao4;
    private String localizacao5;
    private String status;
    private int dias_p_dev_alun;
    private int dias_p_dev_prof;
    private int dias_p_dev_func;
    private String alun_reserva;
    private String prof_reserva;
    private String func_reserva;
    private String disponibilidade;
    private String exemplar;
    private String data_entrada;

    /**
     * Salva os tombos no banco de dados através de um arquivo txt Os registros
     * na matriz já devem estar na ordem para que a query funcione.
     *
     * @param FILENAME - Caminho do arquivo tmp txt.
     * @throws IOException
     */
    public void salvarTombo(String FILENAME) throws IOException {
        logger.info("Iniciando salvarTombo");
        int atualizados = 0;
        int novos = 0;
        int count = 0;
        // Queued updates are flushed each time 118 rows have been inserted or queued.
        int batchsize = 118;
        String linha = null;
        String[] campos = null;

        ResultSet res = null;
        boolean falhou = false;

        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(
                        new FileInputStream(FILENAME), StandardCharsets.ISO_8859_1));
             Connection connection = ConexaoPropertiesHikari.getConnection();
             PreparedStatement selectStmt = connection.prepareStatement(
                     "SELECT id from tombo WHERE cod_tombo=?");
             PreparedStatement updateStmt = connection.prepareStatement(
                     "UPDATE tombo SET "
                             + "recnum=? , cod_tombo=? , cod_livro=? , codigo_escola=?, "
                             + "localizacao1=?, localizacao2=?, localizacao3=?, localizacao4=?, "
                             + "localizacao5=?, status=?, dias_p_dev_alun=?, dias_p_dev_prof=?, "
                             + "dias_p_dev_func=?, alun_reserva=?, prof_reserva=?, func_reserva=?, "
                             + "disponibilidade=?, exemplar=?, data_entrada=? "
                             + "WHERE id=?");
             PreparedStatement insertStmt = connection.prepareStatement(
                     "INSERT INTO tombo ("
                             + "recnum , cod_tombo , cod_livro , codigo_escola, "
                             + "localizacao1, localizacao2, localizacao3, localizacao4, "
                             + "localizacao5, status, dias_p_dev_alun, dias_p_dev_prof, "
                             + "dias_p_dev_func, alun_reserva, prof_reserva, func_reserva, "
                             + "disponibilidade, exemplar, data_entrada) "
                             + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)")) {

            while ((linha = reader.readLine()) != null) {
                try {
                    // Indexes 0 to 18 map to the nineteen columns in declaration order. Indexes 0,
                    // 1, 2, 3, 10, 11 and 12 must parse as integers; any failure logs and skips
                    // the line without flagging the run.
                    campos = SEPARADOR_CAMPOS.split(linha, -1);
                    recnum = Integer.parseInt(campos[0]);
                    cod_tombo = Integer.parseInt(campos[1]);
                    cod_livro = Integer.parseInt(campos[2]);
                    codigo_escola = Integer.parseInt(campos[3]);
                    localizacao1 = campos[4];
                    localizacao2 = campos[5];
                    localizacao3 = campos[6];
                    localizacao4 = campos[7];
                    localizacao5 = campos[8];
                    status = campos[9];
                    dias_p_dev_alun = Integer.parseInt(campos[10]);
                    dias_p_dev_prof = Integer.parseInt(campos[11]);
                    dias_p_dev_func = Integer.parseInt(campos[12]);
                    alun_reserva = campos[13];
                    prof_reserva = campos[14];
                    func_reserva = campos[15];
                    disponibilidade = campos[16];
                    exemplar = campos[17];
                    data_entrada = campos[18];
                } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
                    logger.error("Erro ao processar linha: {} - {}", linha, exception);
                    continue;
                }

                // cod_tombo alone identifies the stored row, and the update then targets the id
                // that this select returns.
                selectStmt.setInt(1, cod_tombo);

                try {
                    res = selectStmt.executeQuery();

                    if (res.next()) {
                        // Every column, cod_tombo included, is rewritten with the file's values.
                        // No comparison is made, so each matching line queues an update even if
                        // nothing changed.
                        updateStmt.setInt(1, recnum);
                        updateStmt.setInt(2, cod_tombo);
                        updateStmt.setInt(3, cod_livro);
                        updateStmt.setInt(4, codigo_escola);
                        updateStmt.setString(5, localizacao1);
                        updateStmt.setString(6, localizacao2);
                        updateStmt.setString(7, localizacao3);
                        updateStmt.setString(8, localizacao4);
                        updateStmt.setString(9, localizacao5);
                        updateStmt.setString(10, status);
                        updateStmt.setInt(11, dias_p_dev_alun);
                        updateStmt.setInt(12, dias_p_dev_prof);
                        updateStmt.setInt(13, dias_p_dev_func);
                        updateStmt.setString(14, alun_reserva);
                        updateStmt.setString(15, prof_reserva);
                        updateStmt.setString(16, func_reserva);
                        updateStmt.setString(17, disponibilidade);
                        updateStmt.setString(18, exemplar);
                        // The blank padded literal, the text "null" or an empty field becomes an
                        // SQL NULL of type DATE. Any other value is sent as plain text, and
                        // converting it into a date is left to the database.
                        if (data_entrada.equals("          ") || data_entrada.equals("null") || data_entrada.isEmpty()) {
                            updateStmt.setNull(19, java.sql.Types.DATE);
                        } else {
                            updateStmt.setString(19, data_entrada);
                        }

                        // Column 1 of the select is the id, which binds to the WHERE clause.
                        updateStmt.setInt(20, res.getInt(1));
                        updateStmt.addBatch();
                        atualizados++;
                    } else {
                        insertStmt.setInt(1, recnum);
                        insertStmt.setInt(2, cod_tombo);
                        insertStmt.setInt(3, cod_livro);
                        insertStmt.setInt(4, codigo_escola);
                        insertStmt.setString(5, localizacao1);
                        insertStmt.setString(6, localizacao2);
                        insertStmt.setString(7, localizacao3);
                        insertStmt.setString(8, localizacao4);
                        insertStmt.setString(9, localizacao5);
                        insertStmt.setString(10, status);
                        insertStmt.setInt(11, dias_p_dev_alun);
                        insertStmt.setInt(12, dias_p_dev_prof);
                        insertStmt.setInt(13, dias_p_dev_func);
                        insertStmt.setString(14, alun_reserva);
                        insertStmt.setString(15, prof_reserva);
                        insertStmt.setString(16, func_reserva);
                        insertStmt.setString(17, disponibilidade);
                        insertStmt.setString(18, exemplar);
                        if (data_entrada.equals("          ") || data_entrada.equals("null") || data_entrada.isEmpty()) {
                            insertStmt.setNull(19, java.sql.Types.DATE);
                        } else {
                            insertStmt.setString(19, data_entrada);
                        }
                        // The insert runs immediately rather than being batched. A later line with
                        // the same cod_tombo will then find this row and go to the update path.
                        insertStmt.executeUpdate();
                        novos++;
                    }
// Executa os lotes de atualização e inserção quando atinge o tamanho do lote
                    if (++count == batchsize) {
                        try {
                            updateStmt.executeBatch();
                            insertStmt.executeBatch();
                        } catch (SQLException sqlEx) {
                            logger.error("Erro ao executar batch: ", sqlEx);
                            falhou = true;
                        }
                        // The counter resets whether or not the flush succeeded; a failure only
                        // sets falhou.
                        count = 0;
                        logger.info("Tombo(s): {} atualizados, {} novos", atualizados, novos);
                    }

                } catch (SQLException sqlEx) {
                    // One line's SQL error marks the run as failed, but the remaining lines are
                    // still processed.
                    logger.error("Erro ao executar SQL para linha: {} - {}", linha, sqlEx);
                    falhou = true;
                } finally {
                    // Keeps only one result set open at a time. The outer finally closing the last
                    // one again is a no-op under JDBC.
                    if (res != null) {
                        try {
                            res.close();
                        } catch (SQLException sqlEx) {
                            logger.error("Erro ao fechar ResultSet: ", sqlEx);
                        }
                    }
                }
            }
// Executa quaisquer lotes restantes
            if (count > 0) {
                // For example, 300 counted rows flush at 118 and 236, and this final flush sends
                // the remaining 64.
                try {
                    updateStmt.executeBatch();
                    insertStmt.executeBatch();
                    logger.info("Tombo(s): {} atualizados, {} novos", atualizados, novos);
                } catch (SQLException sqlEx) {
                    logger.error("Erro ao executar lotes finais: ", sqlEx);
                    falhou = true;
                }
            }

        } catch (IOException | SQLException ex) {
            // File or connection errors, or a failure preparing any of the three statements, stop
            // the run before or during the loop.
            logger.error("Erro durante a operação de salvarTombo: ", ex);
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
            // Lines skipped for bad format do not keep the file.
            if (!falhou && fileTxt.delete()) {
                logger.info("{} foi deletado!", fileTxt.getName());
            }
            linha = null;
            campos = null;
            logger.info("{} Registro(s) cadastrado(s)", novos);
            logger.info("{} Registro(s) atualizado(s)", atualizados);
            logger.info("Finalizando salvarTombo");
        }
    }

    /**
     * Each line needs at least two fields, and only index 1, cod_tombo, is used. For each code
     * found in tombo, a DELETE is run and counted. Codes that are absent are skipped silently and
     * do not affect deletion of the file.
     */
    public void deletarTombo(String FILENAME) throws IOException {

        int deletados = 0;
        boolean falhou = false;
        String[] campos = null;

        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(
                        new FileInputStream(FILENAME), StandardCharsets.ISO_8859_1))) {

            // The connection is opened inside the reader's try. An IOException from opening or
            // reading the file escapes the method before the deletion step, so the file stays.
            try (Connection connection = ConexaoPropertiesHikari.getConnection()) {
                String linha;
                Statement stm = connection.createStatement();
                while ((linha = reader.readLine()) != null) {
                    try {
                        campos = SEPARADOR_CAMPOS.split(linha, -1);
                        cod_tombo = Integer.parseInt(campos[1]);
                    } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
                        // cod_tombo here still holds the value from the last line that parsed (0
                        // before any), not the value from the failing line.
                        logger.info(exception + " cod_tombo:" + cod_tombo);
                        continue;
                    }

                    // cod_tombo is an int, so the concatenated statement text contains only its
                    // digits.
                    String cmd = "SELECT cod_tombo from tombo WHERE "
                            + " cod_tombo = " + cod_tombo;

                    ResultSet res = stm.executeQuery(cmd);

                    if (res.next()) {
                        String queryDelete = "DELETE from tombo WHERE "
                                + " cod_tombo = " + cod_tombo;

                        System.out.println(queryDelete);

                        try (PreparedStatement pstmt = connection.prepareStatement(queryDelete)) {
                            System.out.println(pstmt);
                            pstmt.executeUpdate();
                            deletados++;
                            logger.info("Tombo excluído: {}", deletados);
                            pstmt.close();
                        } catch (SQLException e) {
                            // A failed delete sets falhou, and the loop goes on with the next
                            // line.
                            System.out.println(e + " cod_tombo:" + cod_tombo);
                            falhou = true;
                        }
                    }
                }
                connection.close();
            } catch (SQLException ex) {
                // A failure in the existence check or in opening the connection abandons the rest
                // of the file and keeps it for a later run.
                System.out.println(ex + " cod_tombo:" + cod_tombo);
                falhou = true;
            }
        }
        // Com falha no banco o arquivo fica, para nova tentativa
        File fileTxt = new File(FILENAME);
        // Deletion requires that no SQL failure was flagged on any line.
        if (!falhou && fileTxt.delete()) {
            logger.info("{} foi deletado!", fileTxt.getName());
        }
        System.out.println(deletados + " Registro excluído");
    }

    @Override
    public void close() {
        logger.info("Recursos liberados em Tombo.");
    }
}
