/*
 * Loads required-document rules from a text file of "},{"-separated lines into the docobrig table,
 * and removes rows listed in a second kind of file. salvarDocObrig parses each line into the
 * instance fields and looks its key up with a prepared SELECT. It then either queues an UPDATE of
 * the non-key columns by id or runs an INSERT at once; queued updates are sent every 118 lines and
 * once more after the last line. deletarDocObrig builds SELECT and DELETE text from the parsed key
 * and deletes every matching row. Both methods read ISO-8859-1, take their connection from
 * ConexaoPropertiesHikari, and delete the input file only when no caught failure set falhou.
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

/**
 * Classe responsável pela gestão de documentos obrigatórios.
 */
public class DocsObrg implements AutoCloseable {

    /**
     * Splits on the literal text "},{"; Pattern.quote keeps the braces and comma from being read
     * as regex syntax, so "1},{3},{4" gives ["1", "3", "4"].
     */
    private static final Pattern SEPARADOR_CAMPOS = Pattern.compile(Pattern.quote("},{"));
    private static final org.slf4j.Logger logger = LoggerFactory.getLogger(DocsObrg.class);

    /**
     * Per-line state written by both methods: each line read overwrites these fields, and after a
     * call they keep the values of the last line read.
     */
    private int recnum;
    private int codigo_escola;
    private int ano;
    private int codigo_documento;
    private String descricao;
    private String novato;
    private String veterano;
    private String masculino;
    private String feminino;
    private int gr_ser_inicial;
    private int gr_ser_final;
    private int idade_inicial;
    private int idade_final;
    private String sit_anterior;
    private String impr_no_comprov;
    private int sem_internet;

    /**
     * Atualiza ou cria documentos obrigatórios.
     * @param FILENAME Nome do arquivo a ser lido.
     * @throws IOException Se ocorrer um erro de IO.
     */
    public void salvarDocObrig(String FILENAME) throws IOException {
        // Each line holds 16 fields in the order of the INSERT columns. codigo_escola, ano and
        // codigo_documento form the lookup key. Open and read failures are logged, not thrown, and
        // the file is deleted only when no read or database step failed.
        logger.info("Iniciando salvarDocObrig");
        // count restarts at 0 after each flush, while atualizados and novos run over the whole
        // file and feed both the progress log and the final log lines.
        int atualizados = 0, novos = 0, count = 0;
        // Set by any caught database failure or open/read failure; once true, the input file is
        // kept.
        boolean falhou = false;
        // Number of processed lines, updates and inserts together, after which the update batch
        // is sent.
        int batchsize = 118;
        String linha = null;
        String[] campos = null;
        // Declared outside the loop so the finally blocks below can close it; each iteration
        // replaces it with the new query result.
        ResultSet res = null;

        // The reader, connection and three statements close in reverse order when the try ends;
        // the statements are prepared once and only rebound for each line.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(FILENAME), StandardCharsets.ISO_8859_1));
             Connection connection = ConexaoPropertiesHikari.getConnection();
             PreparedStatement selectStmt = connection.prepareStatement(
                 "SELECT id FROM docobrig WHERE codigo_escola=? AND ano=? AND codigo_documento=?");
             PreparedStatement updateStmt = connection.prepareStatement(
                 "UPDATE docobrig SET recnum=?, descricao=?, novato=?, veterano=?, masculino=?, feminino=?, grau_serie_inicial=?, grau_serie_final=?, idade_inicial=?, idade_final=?, situacao_anterior=?, impresso_no_comprovante=?, sem_internet=? WHERE id =?");
             PreparedStatement insertStmt = connection.prepareStatement(
                 "INSERT INTO docobrig (recnum, codigo_escola, ano, codigo_documento, descricao, novato, veterano, masculino, feminino, grau_serie_inicial, grau_serie_final, idade_inicial, idade_final, situacao_anterior, impresso_no_comprovante, sem_internet) VALUES (?,?,?,?,?,?,?,?,?,?, ?,?,?,?,?,?)")) {

            while ((linha = reader.readLine()) != null) {
                try {
                    // The -1 limit keeps trailing empty fields, so a line ending in "},{" gives an
                    // empty last field whose parseInt throws and skips the line; fields past the
                    // sixteenth are ignored.
                    campos = SEPARADOR_CAMPOS.split(linha, -1);
                    recnum = Integer.parseInt(campos[0]);
                    codigo_escola = Integer.parseInt(campos[1]);
                    ano = Integer.parseInt(campos[2]);
                    codigo_documento = Integer.parseInt(campos[3]);
                    descricao = campos[4];
                    novato = campos[5];
                    veterano = campos[6];
                    masculino = campos[7];
                    feminino = campos[8];
                    gr_ser_inicial = Integer.parseInt(campos[9]);
                    gr_ser_final = Integer.parseInt(campos[10]);
                    idade_inicial = Integer.parseInt(campos[11]);
                    idade_final = Integer.parseInt(campos[12]);
                    sit_anterior = campos[13];
                    impr_no_comprov = campos[14];
                    sem_internet = Integer.parseInt(campos[15]);
                } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
                    logger.error("Erro ao processar linha: {} - {}", linha, exception);
                    // A skipped line is not counted and writes nothing to the database, though
                    // fields parsed before the failure stay overwritten.
                    continue; // Pula para a próxima linha
                }

                // Verificar se o registro já existe
                selectStmt.setInt(1, codigo_escola);
                selectStmt.setInt(2, ano);
                selectStmt.setInt(3, codigo_documento);
                try {
                    // Inserts run at once, so a key repeated within the same 118 lines is found
                    // here and updated.
                    res = selectStmt.executeQuery();
                    if (res.next()) {
                        // Registro existe, atualiza
                        updateStmt.setInt(1, recnum);
                        updateStmt.setString(2, descricao);
                        updateStmt.setString(3, novato);
                        updateStmt.setString(4, veterano);
                        updateStmt.setString(5, masculino);
                        updateStmt.setString(6, feminino);
                        updateStmt.setInt(7, gr_ser_inicial);
                        updateStmt.setInt(8, gr_ser_final);
                        updateStmt.setInt(9, idade_inicial);
                        updateStmt.setInt(10, idade_final);
                        updateStmt.setString(11, sit_anterior);
                        updateStmt.setString(12, impr_no_comprov);
                        updateStmt.setInt(13, sem_internet);
                        // Parameter 14 is the id of the first matching row; the key columns are
                        // not in the SET list, so the update keeps the key and rewrites everything
                        // else, recnum included.
                        updateStmt.setInt(14, res.getInt(1));
                        updateStmt.addBatch();
                        atualizados++;
                    } else {
                        // Registro não existe, insere novo
                        insertStmt.setInt(1, recnum);
                        // Parameter order follows the INSERT column list: the key columns at 2 to
                        // 4, then the same values an update would write.
                        insertStmt.setInt(2, codigo_escola);
                        insertStmt.setInt(3, ano);
                        insertStmt.setInt(4, codigo_documento);
                        insertStmt.setString(5, descricao);
                        insertStmt.setString(6, novato);
                        insertStmt.setString(7, veterano);
                        insertStmt.setString(8, masculino);
                        insertStmt.setString(9, feminino);
                        insertStmt.setInt(10, gr_ser_inicial);
                        insertStmt.setInt(11, gr_ser_final);
                        insertStmt.setInt(12, idade_inicial);
                        insertStmt.setInt(13, idade_final);
                        insertStmt.setString(14, sit_anterior);
                        insertStmt.setString(15, impr_no_comprov);
                        insertStmt.setInt(16, sem_internet);
                        insertStmt.executeUpdate();
                        novos++;
                    }

                    // A failed batch is logged and keeps the file; the counters still include its
                    // lines.
                    if (++count == batchsize) {
                        try {
                            // Only updateStmt has queued work here, since inserts were sent by
                            // executeUpdate above. With 300 good lines, flushes happen at counts
                            // 118 and 236, leaving 64 for the final flush.
                            updateStmt.executeBatch();
                            insertStmt.executeBatch();
                        } catch (SQLException sqlEx) {
                            falhou = true;
                            logger.error("Erro ao executar batch: ", sqlEx);
                        }
                        count = 0;
                        logger.info("DocsObrg(s): {} atualizados, {} novos", atualizados, novos);
                    }
                } catch (SQLException sqlEx) {
                    falhou = true;
                    logger.error("Erro ao executar SQL para linha: {} - {}", linha, sqlEx);
                } finally {
                    // Fechar o ResultSet para liberar recursos
                    if (res != null) {
                        try {
                            // Runs after every line, also after a failed query; res may then still
                            // point to an earlier, already closed result, and a second close has
                            // no effect under JDBC.
                            res.close();
                        } catch (SQLException sqlEx) {
                            logger.error("Erro ao fechar ResultSet: ", sqlEx);
                        }
                    }
                }
            }

            // Executar os batches restantes
            if (count > 0) {
                try {
                    updateStmt.executeBatch();
                    insertStmt.executeBatch();
                    logger.info("DocsObrg(s): {} atualizados, {} novos", atualizados, novos);
                } catch (SQLException sqlEx) {
                    falhou = true;
                    logger.error("Erro ao executar lotes finais: ", sqlEx);
                }
            }
        } catch (IOException | SQLException ex) {
            // Reached when the file cannot be opened, a line cannot be read, or getting the
            // connection or preparing a statement fails; work already done stays in the database.
            falhou = true;
            logger.error("Erro durante a operação de salvarDocsObrg: ", ex);
        } finally {
            // Fechar o ResultSet no bloco finally
            if (res != null) {
                try {
                    res.close();
                } catch (SQLException sqlEx) {
                    logger.error("Erro ao fechar res: ", sqlEx);
                }
            }
            // Com falha no banco ou na leitura o arquivo fica, para nova tentativa
            File fileTxt = new File(FILENAME);
            // File.delete returns false when the file is missing or cannot be removed, and nothing
            // is logged in that case.
            if (!falhou && fileTxt.delete()) {
                logger.info("{} foi deletado!", fileTxt.getName());
            }
            linha = null;
            campos = null;
            logger.info("{} Registro(s) cadastrado(s)", novos);
            logger.info("{} Registro(s) atualizado(s)", atualizados);
            logger.info("Finalizando salvarDocsObrg");    
        }

    }

    /**
     * Exclui documentos obrigatórios.
     * @param FILENAME Nome do arquivo a ser lido.
     * @throws IOException Se ocorrer um erro de IO.
     */
    public void deletarDocObrig(String FILENAME) throws IOException {
        int deletados = 0;
        boolean falhou = false;
        String[] campos = null;

        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(FILENAME), StandardCharsets.ISO_8859_1))) {
            // Nested so that database failures are caught here, while read failures leave the
            // method as IOException before the file-deletion step.
            try (Connection connection = ConexaoPropertiesHikari.getConnection()) {
                // Plain statement reused for every lookup; the SQL text is built from the parsed
                // ints, e.g. codigo_escola 3, ano 4, codigo_documento 5 give "WHERE  codigo_escola
                // = 3 and ano =4 and codigo_documento = 5".
                Statement stm = connection.createStatement();
                String linha;
                while ((linha = reader.readLine()) != null) {
                    campos = SEPARADOR_CAMPOS.split(linha, -1);
                    // At least five fields are read (recnum, the three key values and descricao),
                    // but only the key values reach the SQL.
                    recnum = Integer.parseInt(campos[0]);
                    codigo_escola = Integer.parseInt(campos[1]);
                    ano = Integer.parseInt(campos[2]);
                    codigo_documento = Integer.parseInt(campos[3]);
                    descricao = campos[4];
                    String cmd = "SELECT id from docobrig WHERE  codigo_escola = " + codigo_escola + " and ano =" + ano
                            + " and codigo_documento = " + codigo_documento;

                    System.out.println(cmd);
                    // A failure here is not caught inside the loop; it goes to the outer catch,
                    // which ends the loop and keeps the file.
                    ResultSet res = stm.executeQuery(cmd);
                    System.out.println("Entrou:" + res);
                    // The DELETE removes every row with this key, while deletados grows by one
                    // per line.
                    if (res.next()) { // Verifica se o registro existe na base de dados
                        String queryDelete = "DELETE from docobrig WHERE  codigo_escola = " + codigo_escola
                                + " and ano =" + ano + " and codigo_documento = " + codigo_documento;

                        System.out.println(queryDelete);
                        try (PreparedStatement pstmt = connection.prepareStatement(queryDelete)) {
                            System.out.println(pstmt);
                            pstmt.execute();
                            deletados++;
                            logger.info("DocObrig excluída: {}", deletados);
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
        System.out.println(deletados + " Registro excluído");
    }

    @Override
    public void close() {
        // Only logs; each method opens and closes its own reader and connection, so the instance
        // holds nothing else to release.
        logger.info("Recursos liberados em DocsObrg.");
    }
}
