/*
 * Synchronises the eventvag table with a text file of records whose fields are separated by the
 * literal token "},{", then deletes the file when the run had no database or read failure.
 * salvarEventVag reads each line and looks up a row by five key fields (codigo_escola, ano,
 * codigo_evento, turno, turma). It then skips the line, queues an UPDATE on the matched row's
 * first column, or INSERTs it at once. deletarEventVag uses the same five fields to remove
 * matching rows. Both take their connection from ConexaoPropertiesHikari and keep the file after a
 * failure so a later run can retry; close only logs.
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
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EventVag implements AutoCloseable{

    /**
     * Pattern.quote makes the braces and comma literal, so "1},{2" splits into "1" and "2";
     * callers pass limit -1 so trailing empty fields are kept.
     */
    private static final Pattern SEPARADOR_CAMPOS = Pattern.compile(Pattern.quote("},{"));
    static final Logger logger = LoggerFactory.getLogger(EventVag.class);
    /**
     * Number of inserted or updated lines after which the pending update batch is executed; lines
     * skipped as unchanged do not count toward it.
     */
    static final int BATCH_SIZE = 118;

    /**
     * Expects 13 fields per line in the order recnum, codigo_escola, ano, codigo_evento, turno,
     * turma, capacidade, matriculados, vagas, ultimo_da_turma, carga_horaria, professor_prime,
     * usa_agenda_edu. Malformed lines are logged and skipped without marking the run failed, while
     * any SQLException marks it failed so the file is kept.
     */
    public void salvarEventVag(String FILENAME) throws IOException {
        logger.info("Iniciando salvarEventVag");

        int atualizados = 0;
        int novos = 0;
        int count = 0;
        String[] campos = null;

        ResultSet res = null; // Declare res fora do try para fechá-lo no finally
        // Set by any SQLException or IOException; it decides whether the input file is deleted in
        // finally.
        boolean falhou = false;

        // Resources close in reverse order of declaration (statements, then connection, then
        // reader), all before the finally block runs.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(FILENAME), StandardCharsets.ISO_8859_1));
             Connection connection = ConexaoPropertiesHikari.getConnection();
             PreparedStatement selectStmt  = connection.prepareStatement("SELECT * FROM eventvag WHERE codigo_escola=? AND ano=? AND codigo_evento=? AND turno=? AND turma=?");
             PreparedStatement updateStmt  = connection.prepareStatement("UPDATE eventvag SET recnum=?, codigo_escola=?, ano=?, codigo_evento=?, turno=?, turma=?, capacidade=?, matriculados=?, vagas=?, ultimo_da_turma=?, carga_horaria=?, professor_prime=?, usa_agenda_edu=? WHERE id=?");
             PreparedStatement insertStmt = connection.prepareStatement("INSERT INTO  eventvag (recnum, codigo_escola, ano, codigo_evento, turno, turma, capacidade, matriculados, vagas, ultimo_da_turma, carga_horaria, professor_prime,usa_agenda_edu) VALUES (?,?,?,?,?,?,?,?,?,?, ?,?,?)")) {

            String linha;
            while ((linha = reader.readLine()) != null) {
                try {
                    // With limit -1, a line like "1},{2},{" yields three fields, the last one
                    // empty; a line with fewer than 13 fields throws
                    // ArrayIndexOutOfBoundsException at the first missing index, which is caught
                    // below.
                    campos = SEPARADOR_CAMPOS.split(linha,-1);
                    int i = 0;

                    // Integer.parseInt rejects blanks and surrounding spaces, so a field such as "
                    // 7" or "" throws NumberFormatException and the whole line is skipped.
                    int recnum = Integer.parseInt(campos[i++]);
                    int codigo_escola = Integer.parseInt(campos[i++]);
                    int ano = Integer.parseInt(campos[i++]);
                    int codigo_evento = Integer.parseInt(campos[i++]);
                    String turno = campos[i++];
                    String turma = campos[i++];
                    int capacidade = Integer.parseInt(campos[i++]);
                    int matriculados = Integer.parseInt(campos[i++]);
                    int vagas = Integer.parseInt(campos[i++]);
                    int ultimo_da_turma = Integer.parseInt(campos[i++]);
                    String carga_horaria = campos[i++];
                    String professor_prime = campos[i++];
                    int usa_agenda_edu = Integer.parseInt(campos[i++]);

                    selectStmt.setInt(1, codigo_escola);
                    selectStmt.setInt(2, ano);
                    selectStmt.setInt(3, codigo_evento);
                    selectStmt.setString(4, turno);
                    selectStmt.setString(5, turma);

                    try {
                        res = selectStmt.executeQuery();
                        if (res.next()) {
                            ResultSetMetaData metaData = res.getMetaData();
                            StringBuilder result = new StringBuilder();

                            // Rebuilds the stored row in file format from column 2 onward, leaving
                            // out column 1 (the key used for the update). Every value, including
                            // the last, gets a trailing "},{", and null columns append the text
                            // "null".
                            for(int i2 = 2; i2 <= metaData.getColumnCount(); i2++) {
                                result.append(res.getString(i2)).append("},{");
                            }
                            // Exact string match only: an unchanged row is skipped via continue,
                            // which also bypasses the ++count below, so it does not advance the
                            // batch counter.
                            if(result.toString().equals(linha)) {
                                continue;
                            }

                            // The parameter index restarts at 1; the 13 data values fill the SET
                            // list and the 14th is the WHERE id key.
                            i = 1;
                            updateStmt.setInt(i++, recnum);
                            updateStmt.setInt(i++, codigo_escola);
                            updateStmt.setInt(i++, ano);
                            updateStmt.setInt(i++, codigo_evento);
                            updateStmt.setString(i++, turno);
                            updateStmt.setString(i++, turma);
                            updateStmt.setInt(i++, capacidade);
                            updateStmt.setInt(i++, matriculados);
                            updateStmt.setInt(i++, vagas);
                            updateStmt.setInt(i++, ultimo_da_turma);
                            updateStmt.setString(i++, carga_horaria);
                            updateStmt.setString(i++, professor_prime);
                            updateStmt.setInt(i++, usa_agenda_edu);

                            // Column 1 of the matched SELECT * row is used as the id of the row to
                            // update.
                            updateStmt.setInt(i++, res.getInt(1));

                            // Updates are only queued here; they reach the database when count
                            // hits BATCH_SIZE or at the end of the file.
                            updateStmt.addBatch();
                            atualizados++;
                        } else {
                            i = 1;
                            insertStmt.setInt(i++, recnum);
                            insertStmt.setInt(i++, codigo_escola);
                            insertStmt.setInt(i++, ano);
                            insertStmt.setInt(i++, codigo_evento);
                            insertStmt.setString(i++, turno);
                            insertStmt.setString(i++, turma);
                            insertStmt.setInt(i++, capacidade);
                            insertStmt.setInt(i++, matriculados);
                            insertStmt.setInt(i++, vagas);
                            insertStmt.setInt(i++, ultimo_da_turma);
                            insertStmt.setString(i++, carga_horaria);
                            insertStmt.setString(i++, professor_prime);
                            insertStmt.setInt(i++, usa_agenda_edu);

                            // Inserts run immediately rather than being batched, so a later line
                            // with the same key in the same file finds this row through the
                            // SELECT.
                            insertStmt.executeUpdate();
                            novos++;
                        }

                        // Executa os batches quando o count atinge o tamanho do lote
                        if (++count == BATCH_SIZE) {

                            // Example: after 118 inserted or updated lines, the queued updates run
                            // and count returns to 0; insertStmt has nothing queued because
                            // inserts were executed directly.
                            updateStmt.executeBatch();
                            insertStmt.executeBatch();
                            count = 0; // Reseta o contador para o próximo lote
                            logger.info("EventVag(s): {} atualizados, {} novos", atualizados, novos);
                        }

                    } catch (SQLException e) {
                        // A database error affects only this line; reading continues, but falhou
                        // keeps the file for a retry.
                        logger.error("Erro durante a operação: ", e);
                        falhou = true;
                    }

                }catch(ArrayIndexOutOfBoundsException | NumberFormatException exception) {
                    // Parse failures do not set falhou, so a file whose only problems are
                    // malformed lines is still deleted.
                    logger.error("Erro ao processar linha: {} - {}", linha, exception);
                    // Continua para a próxima linha
                    continue;
                }
            }

            // Executa os batches restantes que ainda não foram executados
            if (count > 0) {

                // Flushes the final partial batch; for example, 250 processed lines leave 250 -
                // 2*118 = 14 counted here.
                updateStmt.executeBatch();
                insertStmt.executeBatch();

                logger.info("EventVag(s): {} atualizados, {} novos", atualizados, novos);
            }

        } catch (SQLException | IOException ex) {
            logger.error("Erro: ", ex);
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
            // File.delete returns false on failure instead of throwing, so a failed delete only
            // skips the log line.
            if (!falhou && fileTxt.delete()) {
                logger.info("{} foi deletado!", fileTxt.getName());
            }

            campos = null;

            logger.info("{} Registro(s) cadastrado(s)", novos);
            logger.info("{} Registro(s) atualizado(s)", atualizados);
            logger.info("Finalizando salvarEventVag");
        }
    }

    /**
     * Deletes every eventvag row matching the five key fields of each line; only the first six
     * fields are read, so records shorter than 13 fields are accepted as long as they have those
     * six.
     */
    public void deletarEventVag(String FILENAME) throws IOException {

        int deletados = 0;
        boolean falhou = false;

        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(FILENAME), StandardCharsets.ISO_8859_1))) {
            try (Connection connection = ConexaoPropertiesHikari.getConnection()) {
                PreparedStatement stm = connection.prepareStatement("SELECT recnum from eventvag WHERE  codigo_escola =? AND ano=? AND codigo_evento=? AND turno=? AND turma=?");

                String linha;

                String[] campos = null;
                while((linha = reader.readLine()) != null) {
                    campos = SEPARADOR_CAMPOS.split(linha,-1);

                    // There is no per-line catch here: a NumberFormatException or
                    // ArrayIndexOutOfBoundsException is unchecked, escapes both catches, leaves
                    // the method and skips the file deletion below.
                    int recnum = Integer.parseInt(campos[0]);
                    int codigo_escola = Integer.parseInt(campos[1]);
                    int ano = Integer.parseInt(campos[2]);
                    int codigo_evento = Integer.parseInt(campos[3]);
                    String turno = campos[4];
                    String turma = campos[5];

                    stm.setInt(1, codigo_escola);
                    stm.setInt(2, ano);
                    stm.setInt(3, codigo_evento);
                    stm.setString(4, turno);
                    stm.setString(5, turma);
                    ResultSet res = stm.executeQuery();

                    // The SELECT only checks that at least one row exists; the DELETE then removes
                    // all rows with that key, and deletados counts one per line however many rows
                    // went.
                    if(res.next()) {
                        String queryDelete = "DELETE from eventvag WHERE  codigo_escola =? AND ano=? AND codigo_evento=? AND turno=? AND turma=?";
                        try (PreparedStatement deleteStmt = connection.prepareStatement(queryDelete)) {
                            deleteStmt.setInt(1, codigo_escola);
                            deleteStmt.setInt(2, ano);
                            deleteStmt.setInt(3, codigo_evento);
                            deleteStmt.setString(4, turno);
                            deleteStmt.setString(5, turma);
                            deleteStmt.execute();
                            deletados ++;
                            logger.info(" Escola:"+codigo_escola+" Ano:"+ano+" Evento:"+codigo_evento+" Turno:"+turno+" Turma:"+turma+" excluída");
                            deleteStmt.close();
                        } catch (SQLException e) {
                            logger.error("Erro durante a operação: ", e);
                            // A failed delete marks the run failed, but the loop continues with
                            // the next line.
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
        // Com falha no banco ou na leitura o arquivo fica, para nova tentativa
        File fileTxt = new File(FILENAME);
        // Reached only when no exception left the method; an IOException from reading propagates
        // through the throws clause before this point.
        if (!falhou && fileTxt.delete()) {
            logger.info("{} foi deletado!", fileTxt.getName());
        }

    }

    /**
     * Holds no resources of its own, since each method opens and closes its own connection; close
     * only logs, so the class can still be used in try-with-resources.
     */
    @Override
    public void close() {
        logger.info("Recursos liberados em EventVag.");
    }

}
