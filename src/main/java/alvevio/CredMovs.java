/*
 * Keeps the credmovs table in step with a text file of credit movements, keyed by the pair
 * matricula and movimento. salvarCredMovs parses twelve },{-separated fields per line into
 * instance fields, checks with a SELECT whether the pair exists, and then updates or inserts the
 * row through a PreparedStatement. deletarCredMovs reads only the key pair from each line and
 * deletes rows that exist. Both methods use one pooled connection from ConexaoPropertiesHikari and
 * one shared Statement per file. Each method tracks its own falhou flag, which decides whether the
 * input file is deleted at the end.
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
 * Salva (inclui ou altera) e deleta os registros do arquivo Credmovs
 */

public class CredMovs {

    /**
     * The \Q and \E quoting makes },{ a literal separator, so no regex escaping is needed for the
     * braces or the comma.
     */
    private static final Pattern SEPARADOR_CAMPOS = Pattern.compile("\\Q},{\\E");
    private final static org.slf4j.Logger logger = LoggerFactory.getLogger(CredMovs.class);
    /**
     * These fields carry one parsed line between the parse step and the SQL binding. Each line
     * overwrites them, so a line that fails to parse leaves the previous values in place.
     */
    private int recnum;
    private int matricula;
    private int movimento;
    private String data;
    private String hora;
    private String tipo;
    private String saldo_anterior;
    private String valor;
    private String saldo_atual;
    private int mov_estornado;
    private int usuario;
    private String obs;

    /**
     * Reads lines with twelve fields: recnum, matricula, movimento, data, hora, tipo,
     * saldo_anterior, valor, saldo_atual, mov_estornado, usuario and obs. The pair matricula plus
     * movimento identifies a movement. SQL and I/O errors are logged, and the file then stays for a
     * new run; otherwise it is deleted afterwards.
     */
    public void salvarCredMovs(String FILENAME) throws IOException {
        int atualizados = 0;
        int novos = 0;
        String[] campos = null;
        boolean falhou = false;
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
                    // The -1 limit keeps empty trailing fields. A line ending in },{ still yields
                    // twelve fields with obs as an empty string, while a line with only eleven
                    // fields makes campos[11] throw and is skipped.
                    campos = SEPARADOR_CAMPOS.split(line, -1);
                    recnum = Integer.parseInt(campos[0]);
                    matricula = Integer.parseInt(campos[1]);
                    movimento = Integer.parseInt(campos[2]);
                    // data, hora, tipo and the three amount fields are kept as the raw text
                    // between separators, with no trimming or format check, so whether they are
                    // accepted depends on the database columns.
                    data = campos[3];
                    hora = campos[4];
                    tipo = campos[5];
                    saldo_anterior= campos[6];
                    valor = campos[7];
                    saldo_atual = campos[8];
                    // mov_estornado and usuario must be integers. A value such as an empty string
                    // throws NumberFormatException and drops the whole line.
                    mov_estornado = Integer.parseInt(campos[9]);
                    usuario = Integer.parseInt(campos[10]);
                    obs = campos[11];
                    

                } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {

                    logger.error("Erro ao processar recnum: {} - {}", exception.getMessage(), recnum, exception);
                    // A skipped line does not set falhou, so malformed lines alone never keep the
                    // file on disk.
                    continue;
                }

                // Verifica se o movimento existe

                cmd = "SELECT recnum from credmovs WHERE  matricula = " + matricula + " AND movimento = " + movimento;

                // Running this query closes the ResultSet that stm returned for the previous line,
                // because a JDBC statement keeps only one open result set.
                ResultSet res = stm.executeQuery(cmd);

                // A movement counts as existing when any row matches both matricula and movimento.
                // The returned recnum is not read.
                if (res.next()) {

                    // Every row with this key pair is rewritten, including recnum, which takes the
                    // value from the file.
                    queryUpdate = "UPDATE credmovs SET recnum=?, matricula=?, movimento=?, data=?, hora=?, tipo=?, saldo_anterior=?, valor=?, saldo_atual=?, mov_estornado=?, usuario=?, obs=? WHERE  matricula = "
                            + matricula + " AND movimento = " + movimento;

                    try (java.sql.PreparedStatement pstmt = connection
                            .prepareStatement(queryUpdate)) {

                        // The parameter indexes follow the column order. The update and insert
                        // blocks bind the same twelve values in the same order, so a new column
                        // has to be added to both blocks and to both SQL strings.
                        pstmt.setInt(1, recnum);
                        pstmt.setInt(2, matricula);
                        pstmt.setInt(3, movimento);
                        pstmt.setString(4, data);
                        pstmt.setString(5, hora);
                        pstmt.setString(6, tipo);
                        pstmt.setString(7, saldo_anterior);
                        pstmt.setString(8, valor);
                        pstmt.setString(9, saldo_atual);
                        pstmt.setInt(10, mov_estornado);
                        pstmt.setInt(11, usuario);
                        pstmt.setString(12, obs);
                        

                        pstmt.executeUpdate();

                        atualizados++;
                        logger.info("CredMovs(s) atualizada(s): {}", atualizados);
                        pstmt.close();
                    } catch (SQLException e) {
                        // A failed statement keeps the file, but the loop continues with the
                        // remaining lines.
                        logger.error("Erro durante a operação: ", e);
                        falhou = true;
                    }
                } else {
                    res.close();
                    // The column list and the twelve placeholders line up one to one with the
                    // setters below.
                    queryInsert = "INSERT INTO credmovs (recnum,matricula,movimento, data, hora, tipo, saldo_anterior, valor, saldo_atual, mov_estornado, usuario, obs) VALUES (?,?,?,?,?,?,?,?,?,?, ?,?)";

                    try (java.sql.PreparedStatement pstmt = connection
                            .prepareStatement(queryInsert)) {

                        pstmt.setInt(1, recnum);
                        pstmt.setInt(2, matricula);
                        pstmt.setInt(3, movimento);
                        pstmt.setString(4, data);
                        pstmt.setString(5, hora);
                        pstmt.setString(6, tipo);
                        pstmt.setString(7, saldo_anterior);
                        pstmt.setString(8, valor);
                        pstmt.setString(9, saldo_atual);
                        pstmt.setInt(10, mov_estornado);
                        pstmt.setInt(11, usuario);
                        pstmt.setString(12, obs);

                        pstmt.execute();

                        novos++;
                        logger.info("CredMovs(s) cadastrado(s): {}", novos);
                        pstmt.close();
                    } catch (SQLException e) {
                        logger.error("Erro durante a operação: ", e);
                        falhou = true;
                    }
                }

            }

            connection.close();

        } catch (SQLException ex) {
            logger.error("Erro: ", ex);
            falhou = true;
        } catch (IOException ex) {
            logger.error("Erro: ", ex);
            falhou = true;
        }

        // Com falha no banco ou na leitura o arquivo fica, para nova tentativa
        File fileTxt = new File(FILENAME);
        if (!falhou && fileTxt.delete()) {
            logger.info("{} foi deletado!", fileTxt.getName());
        }
        // The counters are logged even after a failure, so they show what was written before it.
        logger.info("{} Registro(s) cadastrado(s)", novos);
        logger.info("{} Registro(s) atualizado(s)", atualizados);

    }

    /**
     * Each line holds matricula and movimento. A non-integer value throws NumberFormatException out
     * of the method, and the file is then left on disk.
     */
    public void deletarCredMovs(String FILENAME) throws IOException {
        int deletados = 0;
        String[] campos = null;
        boolean falhou = false;

        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(
                        new FileInputStream(FILENAME), java.nio.charset.StandardCharsets.ISO_8859_1))) {

            try (Connection connection = ConexaoPropertiesHikari.getConnection()) {
                Statement stm = connection.createStatement();
                String cmd;

                String line;
                while ((line = reader.readLine()) != null) {

                    // Only the first two fields are read. Any further fields, such as those of a
                    // full twelve-field line, are ignored.
                    campos = SEPARADOR_CAMPOS.split(line, -1);
                    matricula = Integer.parseInt(campos[0]);
                    movimento = Integer.parseInt(campos[1]);

                    // Verifica se o registro existe
                    cmd = "SELECT recnum from credmovs WHERE  matricula = " + matricula + " AND movimento = " + movimento;
                    ResultSet res = stm.executeQuery(cmd);

                    // Pairs not found are skipped silently and do not count toward deletados.
                    if (res.next()) {
                        String queryDelete = "DELETE from credmovs WHERE  matricula = " + matricula + " AND movimento = " + movimento;

                        try (java.sql.PreparedStatement pstmt = connection.prepareStatement(queryDelete)) {
                            pstmt.execute();
                            deletados++;
                            logger.info(" RecNum:" + recnum + " excluído");
                            pstmt.close();
                        } catch (SQLException e) {
                            logger.error("Erro durante a operação: ", e);
                            falhou = true;
                        }
                    }

                }

                connection.close();

            } catch (SQLException ex) {
                logger.error("Erro: ", ex);
                falhou = true;
            }

        }

        // Com falha no banco o arquivo fica, para nova tentativa
        File fileTxt = new File(FILENAME);
        if (!falhou && fileTxt.delete()) {
            logger.info("{} foi deletado!", fileTxt.getName());
        }
    }

}
