/*
 * Synchronizes the eventtma table with a text file of "},{"-separated lines, matching rows on the
 * six-column key matricula, codigo_escola, ano, codigo_evento, turno and turma. salvarEventTma
 * updates changed rows through a batch and inserts unknown keys one statement at a time.
 * deletarEventTma looks each key up and deletes it when present. Both methods keep a falhou flag
 * that a caught database or read failure sets, and they delete the input file only while it stays
 * false.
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

import org.slf4j.LoggerFactory;

public class EventTma implements AutoCloseable {

    /**
     * Matched literally; with the -1 split limit an empty last field such as texto_indice comes
     * back as "" instead of being dropped.
     */
    private static final Pattern SEPARADOR_CAMPOS = Pattern.compile(Pattern.quote("},{"));
    static final org.slf4j.Logger logger = LoggerFactory.getLogger(EventTma.class);
    /**
     * Flush threshold shared by updates and inserts, counted per handled line.
     */
    static final int BATCH_SIZE = 118; // Tamanho do lote

    /**
     * Upserts eventtma rows keyed by matricula, codigo_escola, ano, codigo_evento, turno and
     * turma. The input file is deleted unless the database or the reading failed.
     */
    public void salvarEventTma(String FILENAME) throws IOException {
        logger.info("Iniciando salvarEventTma");

        int atualizados = 0;
        int novos = 0;
        int count = 0;
        String[] campos = null;
        ResultSet res = null;
        // Set by a failing query, flush or setup; it only decides whether the finally block
        // removes the file.
        boolean falhou = false;

        // All four resources are closed in reverse order by try-with-resources, even when the loop
        // ends with an exception.
        try (
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(new FileInputStream(FILENAME), StandardCharsets.ISO_8859_1));
                Connection connection = ConexaoPropertiesHikari.getConnection();

                PreparedStatement selectStmt = connection.prepareStatement(
                        "SELECT * FROM eventtma WHERE matricula=? AND codigo_escola=? AND ano=? AND codigo_evento=? AND turno=? AND turma=?");
                PreparedStatement updateStmt = connection.prepareStatement(
                        "UPDATE eventtma SET recnum=?, matricula=?, codigo_escola=?, ano=?, codigo_evento=?, turno=?, turma=?, seq=?, nota1=?, nota2=?, nota3=?, media=?, faltas=?, situacao=?, texto_indice=? WHERE id=?");
                PreparedStatement insertStmt = connection.prepareStatement(
                        "INSERT INTO eventtma (recnum, matricula, codigo_escola, ano, codigo_evento, turno, turma, seq, nota1, nota2, nota3, media, faltas, situacao, texto_indice) VALUES (?,?,?,?,?,?,?,?,?,?, ?,?,?,?,?)");) {
            String linha;
            while ((linha = reader.readLine()) != null) {
                int recnum;
                int matricula;
                int codigo_escola;
                int ano;
                int codigo_evento;
                String turno;
                int turma;
                int seq;
                String nota1;
                String nota2;
                String nota3;
                String media;
                int faltas;
                String situacao;
                String texto_indice;

                try {
                    // Fifteen fields are expected: indexes 0 to 4, 6, 7 and 12 are parsed as
                    // integers, the rest kept as text. A non-numeric value at any integer index or
                    // a line shorter than fifteen fields is logged and skipped, and falhou is not
                    // set for it.
                    campos = SEPARADOR_CAMPOS.split(linha, -1);
                    recnum = Integer.parseInt(campos[0]);
                    matricula = Integer.parseInt(campos[1]);
                    codigo_escola = Integer.parseInt(campos[2]);
                    ano = Integer.parseInt(campos[3]);
                    codigo_evento = Integer.parseInt(campos[4]);
                    turno = campos[5];
                    turma = Integer.parseInt(campos[6]);
                    seq = Integer.parseInt(campos[7]);
                    nota1 = campos[8];
                    nota2 = campos[9];
                    nota3 = campos[10];
                    media = campos[11];
                    faltas = Integer.parseInt(campos[12]);
                    situacao = campos[13];
                    texto_indice = campos[14];
                } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
                    logger.error("Erro ao processar linha: {} - {}", linha, exception);
                    continue;
                }

                // Binds the six key columns in SELECT order; turno is the only text column in the
                // key.
                selectStmt.setInt(1, matricula);
                selectStmt.setInt(2, codigo_escola);
                selectStmt.setInt(3, ano);
                selectStmt.setInt(4, codigo_evento);
                selectStmt.setString(5, turno);
                selectStmt.setInt(6, turma);

                try {
                    res = selectStmt.executeQuery();
                    if (res.next()) {
                        // Rebuilds the stored row as text from the second column on, each value
                        // followed by "},{", and skips the line when this equals the raw line; a
                        // skipped line neither sets falhou nor advances count.
                        ResultSetMetaData metaData = res.getMetaData();
                        StringBuilder result = new StringBuilder();
                        for (int i = 2; i <= metaData.getColumnCount(); i++) {
                            result.append(res.getString(i)).append("},{");
                        }
                        if (result.toString().equals(linha)) {
                            continue;
                        } else {
                            updateStmt.setInt(1, recnum);
                            updateStmt.setInt(2, matricula);
                            updateStmt.setInt(3, codigo_escola);
                            updateStmt.setInt(4, ano);
                            updateStmt.setInt(5, codigo_evento);
                            updateStmt.setString(6, turno);
                            updateStmt.setInt(7, turma);
                            updateStmt.setInt(8, seq);
                            updateStmt.setString(9, nota1);
                            updateStmt.setString(10, nota2);
                            updateStmt.setString(11, nota3);
                            updateStmt.setString(12, media);
                            updateStmt.setInt(13, faltas);
                            updateStmt.setString(14, situacao);
                            updateStmt.setString(15, texto_indice);
                            // The first column of SELECT * is used as the id for WHERE id=?.
                            updateStmt.setInt(16, res.getInt(1));
                            updateStmt.addBatch();
                            atualizados++;
                        }
                    } else {
                        insertStmt.setInt(1, recnum);
                        insertStmt.setInt(2, matricula);
                        insertStmt.setInt(3, codigo_escola);
                        insertStmt.setInt(4, ano);
                        insertStmt.setInt(5, codigo_evento);
                        insertStmt.setString(6, turno);
                        insertStmt.setInt(7, turma);
                        insertStmt.setInt(8, seq);
                        insertStmt.setString(9, nota1);
                        insertStmt.setString(10, nota2);
                        insertStmt.setString(11, nota3);
                        insertStmt.setString(12, media);
                        insertStmt.setInt(13, faltas);
                        insertStmt.setString(14, situacao);
                        insertStmt.setString(15, texto_indice);
                        // novos counts rows already written, while atualizados also counts updates
                        // still waiting in the batch, so the progress log mixes committed and
                        // queued work.
                        insertStmt.executeUpdate();
                        novos++;
                    }
                    // Updates and inserts share one counter, and the queued updates are flushed
                    // every 118 lines. A new key is inserted at once, so the SELECT finds it when
                    // the key is repeated.
                    if (++count == BATCH_SIZE) {
                        updateStmt.executeBatch();
                        insertStmt.executeBatch();
                        count = 0;
                        logger.info("EventTma(s): {} atualizados, {} novos", atualizados, novos);
                    }
                } catch (SQLException e) {
                    // A failing SELECT or flush is logged and keeps the file, and the loop
                    // continues with the next line.
                    logger.error("Erro durante a operação: ", e);
                    falhou = true;
                }
            }

            // Flushes the updates left after the last full batch of 118.
            if (count > 0) {
                updateStmt.executeBatch();
                insertStmt.executeBatch();
                logger.info("EventTma(s): {} atualizados, {} novos", atualizados, novos);
            }
        } catch (SQLException | IOException ex) {
            // Covers failures to open the file, get the connection, prepare statements or run the
            // final flush.
            logger.error("Erro: ", ex);
            falhou = true;
        } finally {
            // Closes only the result set from the last query run.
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
            campos = null;
            // The counts are logged on failure too and reflect only the lines handled before it.
            logger.info("{} Registro(s) cadastrado(s)", novos);
            logger.info("{} Registro(s) atualizado(s)", atualizados);
            logger.info("Finalizando salvarEventTma");
        }
    }

    /**
     * Deletes eventtma rows for each line's six-column key after a SELECT confirms the key exists.
     * Parsing is not inside a try, so a short line or a non-numeric integer field throws out of
     * the method, leaves the remaining lines unprocessed and skips the file deletion below.
     */
    public void deletarEventTma(String FILENAME) throws IOException {

        int deletados = 0;
        boolean falhou = false;

        // The reader's try has no catch, so a file that cannot be opened or read throws its
        // IOException to the caller.
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(new FileInputStream(FILENAME), StandardCharsets.ISO_8859_1))) {

            try (Connection connection = ConexaoPropertiesHikari.getConnection()) {

                // Prepared once and reused for every line with fresh parameters.
                PreparedStatement stm = connection.prepareStatement(
                        "SELECT recnum from eventtma WHERE  matricula =? AND codigo_escola=? AND ano=? AND codigo_evento=? AND turno=? AND turma=?");

                String linha;
                ResultSet res;
                String[] campos = null;

                while ((linha = reader.readLine()) != null) {

                    campos = SEPARADOR_CAMPOS.split(linha, -1);

                    // Valida o recnum da linha, embora o valor não seja usado
                    Integer.parseInt(campos[0]);
                    // The key uses the same indexes as salvarEventTma: 1 to 4 and 6 as integers, 5
                    // as turno.
                    int matricula = Integer.parseInt(campos[1]);
                    int codigo_escola = Integer.parseInt(campos[2]);
                    int ano = Integer.parseInt(campos[3]);
                    int codigo_evento = Integer.parseInt(campos[4]);
                    String turno = campos[5];
                    int turma = Integer.parseInt(campos[6]);

                    stm.setInt(1, matricula);
                    stm.setInt(2, codigo_escola);
                    stm.setInt(3, ano);
                    stm.setInt(4, codigo_evento);
                    stm.setString(5, turno);
                    stm.setInt(6, turma);

                    // Each line's query replaces res without closing the previous one.
                    res = stm.executeQuery();

                    // deletados counts keys that matched the SELECT, not the rows the DELETE
                    // removed.
                    if (res.next()) {

                        // A delete statement is prepared for each key found and closed by
                        // try-with-resources.
                        String queryDelete = "DELETE from eventtma WHERE  matricula =? AND codigo_escola=? AND ano=? AND codigo_evento=? AND turno=? AND turma=?";

                        try (PreparedStatement deleteStmt = connection.prepareStatement(queryDelete);) {

                            deleteStmt.setInt(1, matricula);
                            deleteStmt.setInt(2, codigo_escola);
                            deleteStmt.setInt(3, ano);
                            deleteStmt.setInt(4, codigo_evento);
                            deleteStmt.setString(5, turno);
                            deleteStmt.setInt(6, turma);
                            // The count of removed rows is not read; deletados goes up whenever
                            // execute returns without an exception.
                            deleteStmt.execute();
                            deletados++;

                            logger.info(" Matricula:" + matricula + " Ano:" + codigo_escola
                                    + " Ano:" + ano + " Evento:" + codigo_evento + " Turno:"
                                    + turno + " Turma:" + turma + " excluída");

                            deleteStmt.close();

                        } catch (SQLException e) {
                            // A failing delete is logged, marks the run as failed to keep the
                            // file, and the loop continues.
                            logger.error("Erro durante a operação: ", e);
                            falhou = true;
                        }

                    }
                }

            } catch (SQLException ex) {
                // A failed connection or SELECT ends the loop here; the remaining lines are not
                // read, and the reader is still closed by the outer try.
                logger.error("Erro: ", ex);
                falhou = true;
            }

        }
        // This is outside any finally, so the file is deleted only when the loop finished without
        // an uncaught exception, and not after a database failure either.
        File fileTxt = new File(FILENAME);
        if (!falhou && fileTxt.delete()) {
            logger.info("{} foi deletado!", fileTxt.getName());
        }
    }

    /**
     * Nothing is held between calls, so closing only logs.
     */
    @Override
    public void close() {
        logger.info("Recursos liberados em EventTma.");
    }
}
