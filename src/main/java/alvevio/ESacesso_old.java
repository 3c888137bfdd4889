/*
 * Keeps the esacesso table in step with a text file of "},{"-separated lines, either by looking
 * each line up on five fields and updating or inserting, or by deleting the rows each line
 * matches. Both methods read the file as ISO-8859-1, use one connection and one lookup SELECT
 * prepared before the loop for the whole file, and stage each line's values in the instance fields
 * before binding them. A lookup hit sends salvarESAcesso to an UPDATE that rewrites all 17 columns
 * of every matching row; a miss leads to an INSERT. The file is deleted after the reader closes
 * unless falhou was set.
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

public class ESacesso_old {

    /**
     * Pattern.quote makes the braces and comma literal, so lines split only on the exact sequence
     * "},{".
     */
    private static final java.util.regex.Pattern SEPARADOR_CAMPOS
            = java.util.regex.Pattern.compile(java.util.regex.Pattern.quote("},{"));
    private final static org.slf4j.Logger logger = org.slf4j.LoggerFactory.getLogger(ESacesso_old.class);  // Cria um logger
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
     * Per line: parse 17 fields, look the record up by codigo_local, data, hora, entrada_saida and
     * matricula, then update the rows found or insert a new one, counting the two outcomes
     * separately. An IOException from opening or reading the file escapes the method and skips the
     * delete.
     */
    public void salvarESAcesso(String FILENAME) throws IOException {
        int atualizados = 0;
        int novos = 0;
        boolean falhou = false;
        String linha;
        String[] campos = null;
        // The reader is outer and has no catch, so only database errors from the inner block are
        // caught and turned into falhou.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(FILENAME), StandardCharsets.ISO_8859_1))) {
            try (Connection connection = ConexaoPropertiesHikari.getConnection()) {
                String cmd = "SELECT matricula from esacesso "
                        + "WHERE  codigo_local = ? "
                        + "and data <=> ? "
                        + "and hora= ? "
                        + "and entrada_saida = ? "
                        + "and matricula = ?";
                // Prepared once outside the loop and rebound for every line, while the UPDATE and
                // INSERT statements are prepared per line.
                PreparedStatement stm = connection.prepareStatement(cmd);
                while ((linha = reader.readLine()) != null) {
                    try {
                        // Limit -1 keeps trailing empty fields; fewer than 17 fields throws
                        // ArrayIndexOutOfBoundsException, caught below.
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
                    // The five values bound here are the lookup key. The UPDATE's WHERE
                    // (parameters 18 to 22) must bind the same values in the same order, so it
                    // hits the rows this SELECT found. A blank date is bound as NULL, as it is stored.
                    stm.setString(1, this.codigo_local);
                    stm.setString(2, !data.equals("          ") && !data.equals("null") && !data.isEmpty() ? this.data : null);
                    stm.setString(3, this.hora);
                    stm.setString(4, this.entrada_saida);
                    stm.setInt(5, this.matricula);
                    ResultSet res = stm.executeQuery();
                    // Only whether a row exists matters; the matricula read back is not used. If
                    // several rows match, the UPDATE rewrites all of them, since its WHERE is the
                    // same five-value match.
                    if (res.next()) {                               // REGISTRO EXISTE
                        // The SET list rewrites every column, including recnum and the five key
                        // columns; the key columns get the same values the WHERE matched on, so
                        // matched rows keep their key.
                        String queryUpdate = "UPDATE esacesso SET recnum=?, codigo_local=?, data=?, hora=?, entrada_saida=?, matricula=?,"
                                + " usuario_faltas=?, faltas_lancadas=?, data_faltas=?, afinidade=?, nome=?, usuario=?,"
                                + " aluno_escola=?, aluno_ano=?, aluno_grauserie=?, aluno_turno=?, aluno_turma=?"
                                + " WHERE  codigo_local = ? "
                                + "and data <=> ? "
                                + "and hora= ? "
                                + "and entrada_saida = ? "
                                + "and matricula = ?";
                        try (PreparedStatement pstmt = connection.prepareStatement(queryUpdate)) {
                            pstmt.setInt(1, recnum);
                            pstmt.setString(2, codigo_local);
                            // For example, data of exactly ten spaces takes the else branch and
                            // stores NULL, while any other non-empty text other than "null" is
                            // sent as given.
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
                            pstmt.setString(18, this.codigo_local);
                            pstmt.setString(19, !data.equals("          ") && !data.equals("null") && !data.isEmpty() ? this.data : null);
                            pstmt.setString(20, this.hora);
                            pstmt.setString(21, this.entrada_saida);
                            pstmt.setInt(22, this.matricula);
                            pstmt.executeUpdate();
                            // Counts lines, not rows: one line that rewrites three matching rows
                            // adds one.
                            atualizados++;
                            logger.info("ESacesso(s) atualizada(s): {}", atualizados);
                            pstmt.close();
                        } catch (SQLException e) {
                            // An UPDATE failure is only logged: falhou stays false, so this
                            // failure alone does not keep the file.
                            logger.error("Erro durante a operação: ", e);
                        }
                    } else {
                        // Closes the lookup result before the INSERT runs on the same connection.
                        res.close();
                        // A plain INSERT with no duplicate handling; if the database rejects the
                        // row, the SQLException below sets falhou and the file is kept.
                        String queryInsert = "INSERT INTO esacesso (recnum, codigo_local, data, hora, entrada_saida, matricula, usuario_faltas, faltas_lancadas, data_faltas, afinidade, nome, usuario, aluno_escola, aluno_ano, aluno_grauserie, aluno_turno, aluno_turma ) VALUES (?,?,?,?,?,?,?,?,?,?, ?,?,?,?,?,?,?)";
                        try (PreparedStatement pstmt = connection.prepareStatement(queryInsert)) {
                            pstmt.setInt(1, recnum);
                            pstmt.setString(2, codigo_local);
                            // Same no-date rule as the UPDATE: exactly ten spaces, "null" or empty
                            // become SQL NULL.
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
                            // Only a successful insert is counted. A failure is logged, keeps the
                            // file and the loop moves on to the next line.
                            pstmt.execute();
                            novos++;
                            logger.info("ESacesso(s) cadastrada(s): {}", novos);
                            pstmt.close();
                        } catch (SQLException e) {
                            falhou = true;
                            logger.error("Erro durante a operação: ", e);
                        }
                    }
                } // fim do while
                connection.close();
            } catch (SQLException ex) {
                // Reached when getting or closing the connection, or preparing or running the
                // lookup SELECT, fails; the loop stops at that line and no later line is
                // processed.
                falhou = true;
                logger.error("Erro: ", ex);
            }
        }
        // Runs after the reader is closed. Com falha no banco o arquivo fica, para nova tentativa
        File fileTxt = new File(FILENAME);
        /* Teste para apagar o arquivo txt */
        if (!falhou && fileTxt.delete()) {
            logger.info("{} foi deletado!", fileTxt.getName());
        }
        // novos and atualizados count only lines that succeeded; skipped and failed lines are in
        // neither count.
        logger.info("{} Registro(s) cadastrado(s)", novos);
        logger.info("{} Registro(s) atualizado(s)", atualizados);
    }

    /**
     * Deletes rows matching the first five data fields of each line; a blank date matches the NULL
     * stored for it. The SELECT ensures that only lines matching an existing row are counted.
     */
    public void deletarESAcesso(String FILENAME) throws IOException {
        int deletados = 0;
        boolean falhou = false;
        String linha;
        String[] campos = null;
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(FILENAME), StandardCharsets.ISO_8859_1))) {
            try (Connection connection = ConexaoPropertiesHikari.getConnection()) {
                // Prepared once and reused for every line; it only decides whether the DELETE
                // runs.
                String cmd = "SELECT matricula from esacesso "
                        + "WHERE  codigo_local = ? "
                        + "and data <=> ? "
                        + "and hora= ? "
                        + "and entrada_saida = ? "
                        + "and matricula = ?";
                PreparedStatement stm = connection.prepareStatement(cmd);
                while ((linha = reader.readLine()) != null) {
                    // Parsing has no per-line catch: a short line or a non-numeric recnum or
                    // matricula throws out of the method, the resources close and the file is not
                    // deleted. recnum is parsed but takes no part in the match.
                    campos = SEPARADOR_CAMPOS.split(linha, -1);
                    recnum = Integer.parseInt(campos[0]);
                    codigo_local = campos[1];
                    // Como na gravação, a data em branco, "null" ou vazia é NULL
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
                        // Binds the same five values in the same order as the SELECT, so it
                        // removes the rows the SELECT matched; one line counts once however many
                        // rows go.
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
