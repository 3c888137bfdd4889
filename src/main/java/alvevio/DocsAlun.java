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
import java.sql.Statement;
import java.util.regex.Pattern;

import org.slf4j.LoggerFactory;

/**
 * Classe responsável pela gestão de documentos obrigatórios para alunos.
 */
public class DocsAlun implements AutoCloseable {
    /**
     * The literal "},{" separates the fields. Pattern.quote stops the braces from being read as
     * regex syntax.
     */
    private static final Pattern SEPARADOR_CAMPOS = Pattern.compile(Pattern.quote("},{"));
    private static final org.slf4j.Logger logger = LoggerFactory.getLogger(DocsAlun.class);
    /**
     * Number of lines, updates and inserts counted together, after which the queued updates are
     * sent.
     */
    private static final int BATCH_SIZE = 118;

    /**
     * Atualiza ou cria documentos para alunos.
     * @param FILENAME Nome do arquivo a ser lido.
     * @throws IOException Se ocorrer um erro de IO.
     */
    public void salvarDocsAlun(String FILENAME) throws IOException {
        // Each line holds recnum, matricula, codigo_escola, ano, codigo_documento and entregou,
        // e.g. "1},{20},{3},{4},{5},{S". The four middle numbers are the lookup key, and an update
        // writes only entregou. Open, read and database failures are logged, not thrown, and the
        // file then stays for a new run.
        logger.info("Iniciando salvarDocsAlun");

        int atualizados = 0, novos = 0, count = 0;
        String linha;
        String[] campos = null;

        int recnum = 0, matricula = 0, codigo_escola = 0, ano = 0, codigo_documento = 0;
        String entregou = null;
        boolean falhou = false;

        // ISO-8859-1 maps every byte to a character, so reading never fails on decoding.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(FILENAME), StandardCharsets.ISO_8859_1));
             Connection connection = ConexaoPropertiesHikari.getConnection();
             PreparedStatement selectStmt = connection.prepareStatement(
                 "SELECT * FROM docsalun WHERE matricula=? AND codigo_escola=? AND ano=? AND codigo_documento=?");
             PreparedStatement updateStmt = connection.prepareStatement(
                 "UPDATE docsalun SET entregou=? WHERE id=?");
             PreparedStatement insertStmt = connection.prepareStatement(
                 "INSERT INTO docsalun (recnum, matricula, codigo_escola, ano, codigo_documento, entregou) VALUES (?,?,?,?,?,?)")) {

            while ((linha = reader.readLine()) != null) {
                try {
                    // Limit -1 keeps trailing empty fields, so a line ending in the separator
                    // still yields an empty entregou instead of a short array. Fields after the
                    // sixth are ignored.
                    campos = SEPARADOR_CAMPOS.split(linha, -1);
                    recnum = Integer.parseInt(campos[0]);
                    matricula = Integer.parseInt(campos[1]);
                    codigo_escola = Integer.parseInt(campos[2]);
                    ano = Integer.parseInt(campos[3]);
                    codigo_documento = Integer.parseInt(campos[4]);
                    entregou = campos[5];

                } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
                    // Lines with fewer than six fields or a non-numeric number are skipped. When
                    // campos[0] itself fails, recnum still holds the previous line's value, or 0
                    // on the first line.
                    logger.info(exception + " RecNum:" + recnum);
                    continue;
                }

                // Verifica se o registro já existe
                selectStmt.setInt(1, matricula);
                selectStmt.setInt(2, codigo_escola);
                selectStmt.setInt(3, ano);
                selectStmt.setInt(4, codigo_documento);

                // A new key is inserted at once, so a key repeated later in the file is found
                // here and updated.
                try (ResultSet res = selectStmt.executeQuery()) {
                    if (res.next()) {
                        // Registro existe; verificar se precisa atualizar
                        ResultSetMetaData metaData = res.getMetaData();
                        StringBuilder result = new StringBuilder();
                        for (int i = 2; i <= metaData.getColumnCount(); i++) {
                            result.append(res.getString(i)).append("},{");
                        }
                    if (result.toString().equals(linha)) {
                        continue;
                    }

                    // Atualiza se houver diferenças
                    updateStmt.setString(1, entregou);
                    // Column 1 of SELECT * is taken as the row id. Only the first matching row is
                    // updated.
                    updateStmt.setInt(2, res.getInt(1));
                    updateStmt.addBatch();
                    atualizados++;
                    } else {
                        // Registro não existe; inserir novo
                        insertStmt.setInt(1, recnum);
                        insertStmt.setInt(2, matricula);
                        insertStmt.setInt(3, codigo_escola);
                        insertStmt.setInt(4, ano);
                        insertStmt.setInt(5, codigo_documento);
                        insertStmt.setString(6, entregou);
                        insertStmt.executeUpdate();
                        novos++;
                    }
                    // A failed batch is logged and keeps the file, and the counters still include
                    // its lines.
                    if (++count == BATCH_SIZE) {
                        try {
                            updateStmt.executeBatch();
                            insertStmt.executeBatch();
                        } catch (SQLException sqlEx) {
                            logger.error("Erro ao executar batch: ", sqlEx);
                            falhou = true;
                        }
                        count = 0;
                        logger.info("DocsAlun(s): {} atualizados, {} novos", atualizados, novos);
                    }
                } catch (SQLException sqlEx) {
                    logger.error("Erro ao executar SQL para linha: {} - {}", linha, sqlEx);
                    falhou = true;
                }
            }

            // Executar os batches restantes
            if (count > 0) {
                // Sends the remainder when the queued count is not a multiple of 118. For example,
                // 300 queued lines leave 64 after two full batches.
                try {
                    updateStmt.executeBatch();
                    insertStmt.executeBatch();
                    logger.info("DocsAlun(s): {} atualizados, {} novos", atualizados, novos);
                } catch (SQLException sqlEx) {
                    logger.error("Erro ao executar lotes finais: ", sqlEx);
                    falhou = true;
                }
            }
        } catch (SQLException | IOException ex) {
            logger.error("Erro durante a operação de salvarDocsAlun: ", ex);
            falhou = true;
        } finally {
            // Com falha no banco ou na leitura o arquivo fica, para nova tentativa
            File fileTxt = new File(FILENAME);
            if (!falhou && fileTxt.delete()) {
                logger.info("{} foi deletado!", fileTxt.getName());
            }
            linha = null;
            campos = null;
            logger.info("{} Registro(s) cadastrado(s)", novos);
            logger.info("{} Registro(s) atualizado(s)", atualizados);
            logger.info("Finalizando salvarDocsAlun");    
        }
    }

    /**
     * Exclui documentos de alunos.
     * @param FILENAME Nome do arquivo a ser lido.
     * @throws IOException Se ocorrer um erro de IO.
     */
    public void deletarDocsAlun(String FILENAME) throws IOException {
        // Each line holds matricula, codigo_escola, ano and codigo_documento. A malformed line
        // throws out of the loop, and the file deletion below is then skipped.
        int excluido = 0;
        String[] campos = null;
        boolean falhou = false;

        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(FILENAME), StandardCharsets.ISO_8859_1))) {
            try (Connection connection = ConexaoPropertiesHikari.getConnection()) {
                Statement stm = connection.createStatement();
                String linha;
                while ((linha = reader.readLine()) != null) {
                    campos = SEPARADOR_CAMPOS.split(linha, -1);
                    int matricula = Integer.parseInt(campos[0]);
                    int codigo_escola = Integer.parseInt(campos[1]);
                    int ano = Integer.parseInt(campos[2]);
                    int codigo_documento = Integer.parseInt(campos[3]);
                    String cmd = "SELECT id from docsalun WHERE  matricula = " + matricula +
                            " AND codigo_escola = " + codigo_escola + " and ano =" + ano + " and codigo_documento = " + codigo_documento;

                    System.out.println(cmd);
                    try (ResultSet res = stm.executeQuery(cmd)) {
                        System.out.println("Entrou:" + res);
                        // The DELETE removes every row with this key, but excluido grows by one
                        // per line.
                        if (res.next()) { // Verifica se o registro existe na base de dados
                            String queryDelete = "DELETE from docsalun WHERE  matricula = " + matricula + " AND codigo_escola = "
                                    + codigo_escola + " and ano =" + ano + " and codigo_documento = " + codigo_documento;

                            System.out.println(queryDelete);
                            try (PreparedStatement pstmt = connection.prepareStatement(queryDelete)) {
                                System.out.println(pstmt);
                                pstmt.executeUpdate();
                                excluido++;
                                logger.info("DocsAlun excluída: {}", excluido);
                            } catch (SQLException e) {
                                logger.error("Erro durante a operação: ", e);
                                falhou = true;
                            }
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
        logger.info("{} Registro(s) excluído(s)", excluido);
    }

    @Override
    public void close() {
        logger.info("Recursos liberados em DocsAlun.");
    }
}
