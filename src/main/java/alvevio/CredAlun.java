/*
 * Keeps the credalun table in step with a text file whose fields are split on the literal },{
 * separator. salvarCredAlun inserts a row or updates the existing one by matricula, and
 * deletarCredAlun removes rows by matricula. Both methods read the file as ISO-8859-1 and use one
 * pooled connection from ConexaoPropertiesHikari for the whole file. Each line first goes through
 * an existence SELECT on a shared Statement and then through a PreparedStatement. Parsed values
 * pass through instance fields, and a falhou flag decides at the end whether the input file is
 * deleted.
 */
package alvevio;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.regex.Pattern;

import org.slf4j.LoggerFactory;

/*
 * Salva (inclui ou altera) e deleta os registros do arquivo CredAlun
 */

public class CredAlun {

    /**
     * The \Q and \E quoting makes },{ a literal separator, so the braces and the comma are not
     * read as regex syntax.
     */
    private static final Pattern SEPARADOR_CAMPOS = Pattern.compile("\\Q},{\\E");
    private final static org.slf4j.Logger logger = LoggerFactory.getLogger(CredAlun.class);
    /**
     * These fields hold the values of the line being processed and are shared by both methods.
     * Each parsed line overwrites them, and a line that fails to parse leaves the previous line's
     * values in place.
     */
    private int recnum;
    private int matricula;
    private String saldo_credito;

    /**
     * Reads lines of the form recnum},{matricula},{saldo_credito. It updates the row with that
     * matricula when one exists and inserts a new row otherwise. SQL and I/O errors are logged
     * instead of thrown, and the file then stays for a new attempt.
     */
    public void salvarCredAlun(String FILENAME) throws IOException {
        int atualizados = 0;
        int novos = 0;
        boolean falhou = false;
        String[] campos = null;
        String cmd;
        String queryUpdate;
        String queryInsert;

        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(
                        new FileInputStream(FILENAME), java.nio.charset.StandardCharsets.ISO_8859_1));
                Connection connection = ConexaoPropertiesHikari.getConnection()) {
            Statement stm = connection.createStatement();

            String line;
            while ((line = reader.readLine()) != null) {
                try {
                    // The -1 limit keeps trailing empty fields. 10},{2345},{ gives three fields
                    // with an empty saldo_credito, while 10},{2345} gives two, so campos[2] throws
                    // and the line is skipped.
                    campos = SEPARADOR_CAMPOS.split(line, -1);
                    recnum = Integer.parseInt(campos[0]);
                    matricula = Integer.parseInt(campos[1]);
                    saldo_credito = campos[2];

                } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {

                    logger.error("Erro ao processar recnum: {} - {}", exception.getMessage(), recnum, exception);
                    // A malformed line is only logged and skipped. falhou stays false, so such
                    // lines do not stop the file from being deleted.
                    continue;
                }

                // Verifica se CredAlun existe

                cmd = "SELECT recnum from credalun WHERE  matricula = " + matricula;

                // Each execution on stm closes the ResultSet the statement returned for the
                // previous line, as JDBC statements keep only one open result set.
                ResultSet res = stm.executeQuery(cmd);

                // Finding at least one row selects the update branch. The returned recnum is never
                // read; the query only tests whether the matricula exists.
                if (res.next()) {

                    // The WHERE on matricula rewrites every row with that matricula, and recnum is
                    // replaced with the value from the file.
                    queryUpdate = "UPDATE credalun SET recnum=?, matricula=?, saldo_credito=? WHERE  matricula = "
                            + matricula;

                    try (java.sql.PreparedStatement pstmt = connection
                            .prepareStatement(queryUpdate)) {

                        pstmt.setInt(1, recnum);
                        pstmt.setInt(2, matricula);
                        pstmt.setString(3, saldo_credito);

                        pstmt.executeUpdate();

                        atualizados++;
                        logger.info("CredAlun(s) atualizada(s): {}", atualizados);
                        pstmt.close();
                    } catch (SQLException e) {
                        // An SQL failure on one line keeps the file on disk, but the loop still
                        // goes on to the next line.
                        falhou = true;
                        logger.error("Erro durante a operação: ", e);
                    }
                } else {
                    res.close();
                    queryInsert = "INSERT INTO credalun (recnum,matricula,saldo_credito) VALUES (?,?,?)";

                    try (java.sql.PreparedStatement pstmt = connection
                            .prepareStatement(queryInsert)) {

                        pstmt.setInt(1, recnum);
                        pstmt.setInt(2, matricula);
                        pstmt.setString(3, saldo_credito);

                        pstmt.execute();

                        novos++;
                        logger.info("CredAlun(s) cadastrado(s): {}", novos);
                        pstmt.close();
                    } catch (SQLException e) {
                        falhou = true;
                        logger.error("Erro durante a operação: ", e);
                    }
                }

            }

            connection.close();

        } catch (SQLException ex) {
            falhou = true;
            logger.error("Erro: ", ex);
        } catch (IOException ex) {
            falhou = true;
            logger.error("Erro: ", ex);
        }

        // Com falha no banco ou na leitura o arquivo fica, para nova tentativa. The outcome of the
        // delete is only logged. If the delete fails, the file stays in place and nothing is reported.
        File fileTxt = new File(FILENAME);
        if (!falhou && fileTxt.delete()) {
            logger.info("{} foi deletado!", fileTxt.getName());
        }
        // The counts are logged even after a failure, so they show the lines written before it.
        logger.info("{} Registro(s) cadastrado(s)", novos);
        logger.info("{} Registro(s) atualizado(s)", atualizados);

    }

    /**
     * Only the first field, the matricula, is read from each line. A non-integer value or an I/O
     * error propagates out of the method and skips the deletion step below; SQL errors are caught
     * further down.
     */
    public void deletarCredAlun(String FILENAME) throws IOException {
        int deletados = 0;
        boolean falhou = false;
        String[] campos = null;

        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(
                        new FileInputStream(FILENAME), java.nio.charset.StandardCharsets.ISO_8859_1))) {

            try (Connection connection = ConexaoPropertiesHikari.getConnection()) {
                Statement stm = connection.createStatement();
                String cmd;

                String line;
                while ((line = reader.readLine()) != null) {

                    campos = SEPARADOR_CAMPOS.split(line, -1);
                    matricula = Integer.parseInt(campos[0]);

                    // Verifica se o registro existe
                    cmd = "SELECT recnum from credalun WHERE  matricula = " + matricula;
                    ResultSet res = stm.executeQuery(cmd);

                    // The delete runs only when the SELECT finds the matricula. Absent ids are
                    // skipped silently and are not counted in deletados.
                    if (res.next()) {
                        String queryDelete = "DELETE from credalun WHERE  matricula = " + matricula;

                        try (java.sql.PreparedStatement pstmt = connection.prepareStatement(queryDelete)) {
                            pstmt.execute();
                            deletados++;
                            logger.info(" RecNum:" + recnum + " excluído");
                            pstmt.close();
                        } catch (SQLException e) {
                            falhou = true;
                            logger.error("Erro durante a operação: ", e);
                        }
                    }

                }

                connection.close();

            } catch (SQLException ex) {
                falhou = true;
                logger.error("Erro: ", ex);
            }

        }

        // Com falha no banco o arquivo fica, para nova tentativa
        File fileTxt = new File(FILENAME);
        if (!falhou && fileTxt.delete()) {
            logger.info("{} foi deletado!", fileTxt.getName());
        }
    }

}
