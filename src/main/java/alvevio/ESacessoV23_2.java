/*
 * Moves records between a text file and the esacesso table: each line holds fields separated by
 * the literal "},{" and is either upserted as one row or used to delete the rows it matches. Both
 * methods open the file as ISO-8859-1, take a single connection from ConexaoPropertiesHikari for
 * the whole file, parse each line into the instance fields and bind those fields to prepared
 * statements. A database error sets falhou, which keeps the file for another run; otherwise the
 * file is deleted after the reader closes. Since values live in instance fields, an instance keeps
 * the last parsed line between calls.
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

public class ESacessoV23_2 {

    /**
     * Pattern.quote makes the braces and comma literal, so a line splits only on the exact
     * three-character sequence "},{" and never treats them as regex syntax.
     */
    private static final java.util.regex.Pattern SEPARADOR_CAMPOS
            = java.util.regex.Pattern.compile(java.util.regex.Pattern.quote("},{"));
    private final static org.slf4j.Logger logger = org.slf4j.LoggerFactory.getLogger(ESacessoV23_2.class);  // Cria um logger
    /**
     * These fields hold the line being processed and each line overwrites them; a line that fails
     * to parse part-way can leave some fields with the previous line's values, but that line is
     * then skipped.
     */
    private int recnum;
    private String codigo_local;
    private String data;
    private String hora;
    private String entrada_saida;
    private int matricula;
    private int usuario_faltas;
    private String faltas_lancadas;
    private String data_faltas;
    private String afinidade;
    private String nome;
    private int usuario;
    private int aluno_escola;
    private int aluno_ano;
    private int aluno_grauserie;
    private String aluno_turno;
    private int aluno_turma;

    /**
     * Inserts one row per line. When the insert hits an existing key, ON DUPLICATE KEY UPDATE
     * overwrites every column except recnum with the line's values. The file is deleted at the
     * end, unless a database step failed. A failure to open the file propagates as IOException
     * before any delete.
     */
    public void salvarESAcesso(String FILENAME) throws IOException {
        int registros = 0;
        boolean falhou = false;
        String linha;
        String[] campos = null;
        // The reader is the outer resource, so an IOException from opening or reading escapes the
        // method and skips the delete; the connection is inner, so a SQLException from getting it
        // only sets falhou.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(FILENAME), StandardCharsets.ISO_8859_1))) {
            try (Connection connection = ConexaoPropertiesHikari.getConnection()) {
                while ((linha = reader.readLine()) != null) {
                    try {
                        // Limit -1 keeps trailing empty strings, so a line ending in "},{" still
                        // yields an empty last field; fewer than 17 fields throws
                        // ArrayIndexOutOfBoundsException at the first missing index.
                        campos = SEPARADOR_CAMPOS.split(linha, -1);
                        recnum = Integer.parseInt(campos[0]);
                        codigo_local = campos[1];
                        data = campos[2];
                        hora = campos[3];
                        entrada_saida = campos[4];
                        matricula = Integer.parseInt(campos[5]);
                        usuario_faltas = Integer.parseInt(campos[6]);
                        faltas_lancadas = campos[7];
                        data_faltas = campos[8];
                        afinidade = campos[9];
                        nome = campos[10];
                        usuario = Integer.parseInt(campos[11]);
                        aluno_escola = Integer.parseInt(campos[12]);
                        aluno_ano = Integer.parseInt(campos[13]);
                        aluno_grauserie = Integer.parseInt(campos[14]);
                        aluno_turno = campos[15];
                        aluno_turma = Integer.parseInt(campos[16]);
                    } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
                        logger.error("Erro ao processar recnum: {} - {}", exception.getMessage(), recnum, exception);
                        // A malformed line is skipped before any SQL runs and does not set falhou,
                        // so bad lines alone never keep the file.
                        continue;
                    }

                    // The statement is prepared for each line and closed by try-with-resources at
                    // the end of that iteration.
                    String query = "INSERT INTO esacesso (recnum, codigo_local, data, hora, entrada_saida, matricula, usuario_faltas, faltas_lancadas, data_faltas, afinidade, nome, usuario, aluno_escola, aluno_ano, aluno_grauserie, aluno_turno, aluno_turma)  VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) ON DUPLICATE KEY UPDATE codigo_local = VALUES(codigo_local), data = VALUES(data),hora = VALUES(hora),entrada_saida = VALUES(entrada_saida),matricula = VALUES(matricula),usuario_faltas = VALUES(usuario_faltas),faltas_lancadas = VALUES(faltas_lancadas),data_faltas = VALUES(data_faltas),afinidade = VALUES(afinidade),nome = VALUES(nome),usuario = VALUES(usuario),aluno_escola = VALUES(aluno_escola),aluno_ano = VALUES(aluno_ano),aluno_grauserie = VALUES(aluno_grauserie),aluno_turno = VALUES(aluno_turno),aluno_turma = VALUES(aluno_turma)";
                    try (PreparedStatement pstmt = connection.prepareStatement(query)) {
                        pstmt.setInt(1, recnum);
                        pstmt.setString(2, codigo_local);
                        // Exactly ten spaces, the text "null" or an empty string mean no date and
                        // bind SQL NULL; any other text, including a different number of spaces,
                        // is sent as given.
                        if (!data.equals("          ") && !data.equals("null") && !data.isEmpty()) {
                            pstmt.setString(3, data);
                        } else {
                            pstmt.setNull(3, java.sql.Types.DATE);
                        }
                        pstmt.setString(4, hora);
                        pstmt.setString(5, entrada_saida);
                        pstmt.setInt(6, matricula);
                        pstmt.setInt(7, usuario_faltas);
                        pstmt.setString(8, faltas_lancadas);
                        // data_faltas follows the same three no-date cases as data.
                        if (!data_faltas.equals("          ") && !data_faltas.equals("null") && !data_faltas.isEmpty()) {
                            pstmt.setString(9, data_faltas);
                        } else {
                            pstmt.setNull(9, java.sql.Types.DATE);
                        }
                        pstmt.setString(10, afinidade);
                        pstmt.setString(11, nome);
                        pstmt.setInt(12, usuario);
                        pstmt.setInt(13, aluno_escola);
                        pstmt.setInt(14, aluno_ano);
                        pstmt.setInt(15, aluno_grauserie);
                        pstmt.setString(16, aluno_turno);
                        pstmt.setInt(17, aluno_turma);
                        pstmt.executeUpdate();
                        // registros counts lines whose executeUpdate returned without exception,
                        // whether that inserted a row or updated an existing one.
                        registros++;
                        logger.info("ESacesso(s) registros(s):" + registros);
                        pstmt.close();
                    } catch (SQLException e) {
                        // A failing row keeps the file for a retry but does not stop the loop, so
                        // the remaining lines are still written.
                        falhou = true;
                        logger.error("Erro durante a operação: ", e);
                    }
                }
                connection.close();
            } catch (SQLException ex) {
                // Reached when getting or closing the connection fails; if getConnection fails, no
                // line is processed.
                falhou = true;
                logger.error("Erro: ", ex);
            }
        }
        // The reader is already closed here, so the delete does not compete with an open handle.
        // Com falha no banco o arquivo fica, para nova tentativa
        File fileTxt = new File(FILENAME);
        /* Teste para apagar o arquivo txt */
        if (!falhou && fileTxt.delete()) {
            logger.info("{} foi deletado!", fileTxt.getName());
        }
        // Logged even when the file was kept, and the count includes updated duplicates as well as
        // new rows.
        logger.info("{} Registro(s) cadastrado(s)", registros);
    }

    /**
     * Reads only the first six fields of each line. Rows are matched on codigo_local, data, hora,
     * entrada_saida and matricula; a blank date matches the NULL that the insert stored. The SELECT
     * gates the DELETE, so only lines that match at least one row are counted. Each such line
     * counts once, however many rows it removes.
     */
    public void deletarESAcesso(String FILENAME) throws IOException {
        int deletados = 0;
        boolean falhou = false;
        String linha;
        String[] campos = null;
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(FILENAME), StandardCharsets.ISO_8859_1))) {
            try (Connection connection = ConexaoPropertiesHikari.getConnection()) {
                // Prepared once and reused for every line; only its five parameters change per
                // iteration, and it only decides whether the DELETE runs.
                String cmd = "SELECT matricula from esacesso "
                        + "WHERE  codigo_local = ? "
                        + "and data <=> ? "
                        + "and hora= ? "
                        + "and entrada_saida = ? "
                        + "and matricula = ?";
                PreparedStatement stm = connection.prepareStatement(cmd);
                while ((linha = reader.readLine()) != null) {
                    // Parsing here has no per-line catch: a short line or a non-numeric recnum or
                    // matricula throws out of the method, the resources close and the file is not
                    // deleted. recnum is parsed but takes no part in the match.
                    campos = SEPARADOR_CAMPOS.split(linha, -1);
                    recnum = Integer.parseInt(campos[0]);
                    codigo_local = campos[1];
                    // Como no insert, a data em branco, "null" ou vazia é NULL
                    data = campos[2].equals("          ") || campos[2].equals("null") || campos[2].isEmpty() ? null : campos[2];
                    hora = campos[3];
                    entrada_saida = campos[4];
                    matricula = Integer.parseInt(campos[5]);
                    stm.setString(1, this.codigo_local);
                    stm.setString(2, this.data);
                    stm.setString(3, this.hora);
                    stm.setString(4, this.entrada_saida);
                    stm.setInt(5, this.matricula);
                    // A SQLException from this SELECT is not caught per line; it jumps to the
                    // outer catch, ending the loop with falhou set.
                    ResultSet res = stm.executeQuery();
                    if (res.next()) {
                        String queryDelete = "DELETE FROM esacesso WHERE  codigo_local = ? "
                                + "and data <=> ? "
                                + "and hora= ? "
                                + "and entrada_saida = ? "
                                + "and matricula = ?";
                        // The DELETE binds the same five values in the same order as the SELECT,
                        // so it removes the rows the SELECT matched.
                        try (PreparedStatement pstmt = connection.prepareStatement(queryDelete)) {
                            pstmt.setString(1, this.codigo_local);
                            pstmt.setString(2, this.data);
                            pstmt.setString(3, this.hora);
                            pstmt.setString(4, this.entrada_saida);
                            pstmt.setInt(5, this.matricula);
                            pstmt.executeUpdate();
                            deletados++;
                            logger.info("ESacesso excluída: {}", deletados);
                            pstmt.close();
                        } catch (SQLException e) {
                            // A failed DELETE keeps the file, and the loop continues with the next
                            // line.
                            falhou = true;
                            logger.error("Erro durante a operação: ", e);
                        }
                    }
                } // fim do while
                connection.close();
            } catch (SQLException ex) {
                falhou = true;
                logger.error("Erro: ", ex);
            }
        }
        // Com falha no banco o arquivo fica, para nova tentativa
        File fileTxt = new File(FILENAME);
        /* Teste para apagar o arquivo txt */
        if (!falhou && fileTxt.delete()) {
            logger.info("{} foi deletado!", fileTxt.getName());
        }
        // The total goes to standard output rather than the logger and is printed even when the
        // file was kept.
        System.out.println(deletados + " Registro excluído");
    }
}
