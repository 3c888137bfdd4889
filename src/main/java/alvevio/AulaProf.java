/*
 * Loads lines from an ISO-8859-1 text file into the aulaprof table, and removes rows whose keys
 * are listed in another file. Each line is split on the literal },{ into positional fields.
 * salvarAulaProf looks each key up with a select and inserts the line when the key is absent.
 * deletarAulaProf looks the key up and deletes the matching row. Both methods share the parsed
 * values through instance fields and treat a blank or "null" date as SQL NULL. Each deletes its
 * input file only when no failure was flagged.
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
import java.util.regex.Pattern;

import org.slf4j.LoggerFactory;

public class AulaProf implements AutoCloseable {

    /**
     * Fields are separated by the literal three characters },{. Pattern.quote keeps the braces
     * from being read as regex syntax.
     */
    private static final Pattern SEPARADOR_CAMPOS = Pattern.compile(Pattern.quote("},{"));
    private static final org.slf4j.Logger logger = LoggerFactory.getLogger(AulaProf.class);

    /**
     * These fields hold the values of the line being processed. Both methods overwrite them for
     * each line, so one instance serves one call at a time.
     */
    private int recnum;
    private int cod_professor;
    private String data_da_aula;
    private String hora_inicial;
    private String hora_final;
    private int cod_disciplina;
    private int codigo_escola;
    private int ano;
    private int grau_serie;
    private String turno;
    private int turma;
    private String etapa;
    private String conteudo;
    private String agenda;

    /**
     * Inserts only lines whose key (cod_professor, data_da_aula, hora_inicial, turno, turma) is
     * not already stored. Existing rows are never updated. The file is deleted in the finally
     * block, unless the database or the reading failed.
     */
    public void salvarAulaProf(String FILENAME) throws IOException {
        logger.info("Iniciando salvarAulaProf");

        int novos = 0;
        int count = 0;
        // count rises only when a line is inserted, so the log runs after every 118 inserts.
        int batchsize = 118;

        String linha = null;
        String[] campos = null;
        ResultSet res = null;
        boolean falhou = false;

        // Lines are decoded as ISO-8859-1, so each byte maps to one character and no line can fail
        // decoding.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(FILENAME), StandardCharsets.ISO_8859_1));
                Connection connection = ConexaoPropertiesHikari.getConnection();
                PreparedStatement selectStmt = connection.prepareStatement(
                        "SELECT id FROM aulaprof WHERE cod_professor=? AND data_da_aula<=>? AND hora_inicial=? AND turno=? AND turma=?");
                PreparedStatement insertStmt = connection.prepareStatement(
                        "INSERT INTO aulaprof (recnum,cod_professor,data_da_aula,hora_inicial,hora_final,cod_disciplina,codigo_escola,ano,grau_serie,turno,turma,etapa,conteudo,agenda) VALUES (?,?,?,?,?,?,?,?,?,? ,?,?,?,?)");) {

            while ((linha = reader.readLine()) != null) {
                try {
                    // The limit -1 keeps trailing empty strings, so "a},{b},{" gives three fields,
                    // the last one empty. A line with fewer than 14 fields, or with a non-numeric
                    // integer field, is logged and skipped. A skipped line does not set falhou, so
                    // the file is still deleted.
                    campos = SEPARADOR_CAMPOS.split(linha, -1);
                    recnum = Integer.parseInt(campos[0]);
                    cod_professor = Integer.parseInt(campos[1]);
                    data_da_aula = campos[2];
                    hora_inicial = campos[3];
                    hora_final = campos[4];
                    cod_disciplina = Integer.parseInt(campos[5]);
                    codigo_escola = Integer.parseInt(campos[6]);
                    ano = Integer.parseInt(campos[7]);
                    grau_serie = Integer.parseInt(campos[8]);
                    turno = campos[9];
                    turma = Integer.parseInt(campos[10]);
                    etapa = campos[11];
                    conteudo = campos[12];
                    agenda = campos[13];
                } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
                    logger.error("Erro ao processar linha: {} - {}", linha, exception);
                    continue;
                }

                selectStmt.setInt(1, cod_professor);
                // Ten spaces, the literal "null" and the empty string all mean no date and are
                // bound as SQL NULL; "<=>" matches a stored NULL date too.
                if (!data_da_aula.equals("          ") && !data_da_aula.equals("null") && !data_da_aula.isEmpty()) {
                    selectStmt.setString(2, data_da_aula);
                } else {
                    selectStmt.setNull(2, java.sql.Types.DATE);
                }
                selectStmt.setString(3, hora_inicial);
                selectStmt.setString(4, turno);
                selectStmt.setInt(5, turma);

                try {
                    res = selectStmt.executeQuery();

                    // Each new key is inserted at once, so an equal line later in the file finds it.
                    if (!res.next()) {
                        // The new row takes every field of the line, and recnum comes from the
                        // file.
                        insertStmt.setInt(1, recnum);
                        insertStmt.setInt(2, cod_professor);
                        if (!data_da_aula.equals("          ") && !data_da_aula.equals("null") && !data_da_aula.isEmpty()) {
                            insertStmt.setString(3, data_da_aula);
                        } else {
                            insertStmt.setNull(3, java.sql.Types.DATE);
                        }
                        insertStmt.setString(4, hora_inicial);
                        insertStmt.setString(5, hora_final);
                        insertStmt.setInt(6, cod_disciplina);
                        insertStmt.setInt(7, codigo_escola);
                        insertStmt.setInt(8, ano);
                        insertStmt.setInt(9, grau_serie);
                        insertStmt.setString(10, turno);
                        insertStmt.setInt(11, turma);
                        insertStmt.setString(12, etapa);
                        insertStmt.setString(13, conteudo);
                        insertStmt.setString(14, agenda);
                        // The insert runs at once through executeUpdate. novos and count rise only
                        // after it returns, so a failing insert counts nothing and goes to the
                        // SQLException catch.
                        insertStmt.executeUpdate();
                        novos++;
                        count++;
                    }

                    // A failing batch is logged and not retried, and the counter is reset anyway; the
                    // file stays for a new run.
                    if (count == batchsize) {
                        try {
                            insertStmt.executeBatch();
                        } catch (SQLException sqlEx) {
                            logger.error("Erro ao executar batch: ", sqlEx);
                            falhou = true;
                        }
                        count = 0;
                        logger.info("AulaProf(s):  {} novos", novos);
                    }
                } catch (SQLException sqlEx) {
                    logger.error("Erro ao executar SQL para linha: {} - {}", linha, sqlEx);
                    falhou = true;
                } finally {
                    // This frees each line's ResultSet before the next query runs. The outer
                    // finally may close the last one again, which JDBC treats as a no-op.
                    if (res != null) {
                        try {
                            res.close();
                        } catch (SQLException sqlEx) {
                            logger.error("Erro ao fechar ResultSet: ", sqlEx);
                        }
                    }
                }
            }

            // Runs when fewer than 118 inserts have happened since the last log, so the final
            // count of new rows is also logged.
            if (count > 0) {
                try {
                    insertStmt.executeBatch();
                    logger.info("AulaProf(s): {} novos", novos);
                } catch (SQLException sqlEx) {
                    logger.error("Erro ao executar lotes finais: ", sqlEx);
                    falhou = true;
                }
            }

        } catch (IOException | SQLException ex) {
            logger.error("Erro durante a operação de salvarAulaProf: ", ex);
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
            if (!falhou && fileTxt.delete()) {
                logger.info("{} foi deletado!", fileTxt.getName());
            }

            linha = null;
            campos = null;

            // novos counts only the inserts that succeeded, so it can be lower than the number of
            // lines read.
            logger.info("{} Registro(s) cadastrado(s)", novos);
            logger.info("Finalizando salvarAulaProf");
        }

    }

    /**
     * Each line carries only the key, as
     * cod_professor},{data_da_aula},{hora_inicial},{turno},{turma. A row is removed only when its
     * key matches and its conteudo is exactly 'Sem Informação'. deletados rises whenever the key
     * exists, whatever the delete affected. Parse errors are not caught here, so a bad line throws
     * out of the method and the file is kept.
     */
    public void deletarAulaProf(String FILENAME) throws IOException {
        int deletados = 0;
        String[] campos = null;
        ResultSet res = null;
        boolean falhou = false;

        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(FILENAME), StandardCharsets.ISO_8859_1));
                Connection connection = ConexaoPropertiesHikari.getConnection();
                PreparedStatement selectStmt = connection.prepareStatement("SELECT cod_professor FROM aulaprof WHERE cod_professor=? AND data_da_aula<=>? AND hora_inicial=? AND turno=? AND turma=?");
                PreparedStatement deleteStmt = connection.prepareStatement("DELETE FROM aulaprof WHERE cod_professor=? AND data_da_aula<=>? AND hora_inicial=? AND turno=? AND turma=? AND conteudo='Sem Informação'");) {

            String linha;
            while ((linha = reader.readLine()) != null) {
                campos = SEPARADOR_CAMPOS.split(linha, -1);
                cod_professor = Integer.parseInt(campos[0]);
                data_da_aula = campos[1];
                hora_inicial = campos[2];
                turno = campos[3];
                turma = Integer.parseInt(campos[4]);

                try {
                    selectStmt.setInt(1, cod_professor);
                    // The same blank-date rule applies here: a NULL date matches a stored NULL date.
                    if (!data_da_aula.equals("          ") && !data_da_aula.equals("null") && !data_da_aula.isEmpty()) {
                        selectStmt.setString(2, data_da_aula);
                    } else {
                        selectStmt.setNull(2, java.sql.Types.DATE);
                    }
                    selectStmt.setString(3, hora_inicial);
                    selectStmt.setString(4, turno);
                    selectStmt.setInt(5, turma);
                    // A SQLException from this select or from the delete sets falhou for this
                    // line, and the loop goes on with the next one.
                    res = selectStmt.executeQuery();

                    if (res.next()) {
                        deleteStmt.setInt(1, cod_professor);
                        if (!data_da_aula.equals("          ") && !data_da_aula.equals("null") && !data_da_aula.isEmpty()) {
                            deleteStmt.setString(2, data_da_aula);
                        } else {
                            deleteStmt.setNull(2, java.sql.Types.DATE);
                        }
                        deleteStmt.setString(3, hora_inicial);
                        deleteStmt.setString(4, turno);
                        deleteStmt.setInt(5, turma);
                        deleteStmt.execute();
                        deletados++;
                        logger.info("AulaProf(s) deletado(s):" + deletados);
                    }
                } catch (SQLException e) {
                    logger.error("Erro durante a operação: ", e);
                    falhou = true;
                } finally {
                    if (res != null) {
                        res.close();
                    }
                }
            }
            connection.close();
            selectStmt.close();

        } catch (IOException | SQLException ex) {
            logger.error("Erro: ", ex);
            falhou = true;
        }
        // Com falha no banco ou na leitura o arquivo fica, para nova tentativa
        File fileTxt = new File(FILENAME);
        if (!falhou && fileTxt.delete()) {
            logger.info("{} foi deletado!", fileTxt.getName());
        }

        // The count goes to standard output, not to the logger, and is printed even when a failure
        // kept the file.
        System.out.println(deletados + " Registro(s) apagado(s)");

    }

    /**
     * Only logs. Each method opens and closes its own reader, connection and statements.
     */
    @Override
    public void close() {
        logger.info("Recursos liberados em AulaProf.");
    }

}
