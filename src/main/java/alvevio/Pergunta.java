package alvevio;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.regex.Pattern;

import org.slf4j.LoggerFactory;

/**
 * Keeps the pergunta table in step with a text file whose fields are separated by the literal
 * "},{".
 */
public class Pergunta {

    /**
     * Pattern.quote makes the braces and comma literal. Splitting with limit -1 keeps trailing
     * empty fields, so an empty answer still yields campos[5]. For example,
     * "12},{3},{1},{4},{Texto},{" gives six fields, and resposta_texto is "".
     */
    private static final Pattern SEPARADOR_CAMPOS = Pattern.compile(Pattern.quote("},{"));
    private static final org.slf4j.Logger logger = LoggerFactory.getLogger(Pergunta.class);
    private int recnum;
    private int numero_assunto;
    private int numero_sub_tit;
    private int numero_pergunta;
    private String texto_pergunta;
    private String resposta_texto;

    /**
     * Inserts or updates rows keyed by numero_assunto, numero_sub_tit and numero_pergunta. For an
     * existing row, recnum and both texts are overwritten. SQL and IO exceptions are caught
     * inside; when the database work or the reading fails the input file stays. Totals of new and
     * updated rows are logged at the end.
     */
    public void salvarPergunta(String FILENAME) throws IOException {
        int atualizados = 0;
        int novos = 0;
        String[] campos = null;
        boolean falhou = false;
        try (
                BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(FILENAME), java.nio.charset.StandardCharsets.ISO_8859_1)); Connection connection = alvevio.ConexaoPropertiesHikari.getConnection()) {
            Statement stm = connection.createStatement();
            String linha;
            while ((linha = reader.readLine()) != null) {
                try {
                    campos = SEPARADOR_CAMPOS.split(linha, -1);
                    recnum = Integer.parseInt(campos[0]);
                    numero_assunto = Integer.parseInt(campos[1]);
                    numero_sub_tit = Integer.parseInt(campos[2]);
                    numero_pergunta = Integer.parseInt(campos[3]);
                    texto_pergunta = campos[4];
                    resposta_texto = campos[5];
                } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
                    logger.info(exception + " Matrícula:" + numero_assunto);
                    continue;
                }
                // Verificar se a pergunta já existe no banco de dados
                String cmd = "SELECT numero_assunto from pergunta WHERE  numero_assunto=" + numero_assunto + " AND numero_sub_tit=" + numero_sub_tit + " AND numero_pergunta=" + numero_pergunta;
                ResultSet res = stm.executeQuery(cmd);

                // Only the existence of a row matters; the selected column is never read.
                if (res.next()) {
                    // A pergunta já existe, então atualize os dados
                    String queryUpdate = "UPDATE pergunta SET recnum=?, texto_pergunta=?, resposta_texto=? WHERE  numero_assunto=" + numero_assunto + " AND numero_sub_tit=" + numero_sub_tit + " AND numero_pergunta=" + numero_pergunta;
                    try (PreparedStatement pstmt = connection.prepareStatement(queryUpdate)) {
                        // Preencher os parâmetros do PreparedStatement
                        pstmt.setInt(1, recnum);
                        pstmt.setString(2, texto_pergunta);
                        pstmt.setString(3, resposta_texto);
                        // Executar a atualização
                        pstmt.executeUpdate();
                        atualizados++;
                        logger.info("Pergunta(s) atualizado(s): {}", atualizados);
                        pstmt.close();
                    } catch (SQLException e) {
                        logger.error("Erro durante a operação: ", e);
                        falhou = true;
                    }
                } else {
                    // A pergunta não existe, então insira um novo registro
                    res.close();
                    String queryInsert = "INSERT INTO pergunta (recnum,numero_assunto,numero_sub_tit,numero_pergunta,texto_pergunta,resposta_texto ) VALUES (?,?,?,?,?,?)";
                    try (PreparedStatement pstmt = connection.prepareStatement(queryInsert)) {
                        pstmt.setInt(1, recnum);
                        pstmt.setInt(2, numero_assunto);
                        pstmt.setInt(3, numero_sub_tit);
                        pstmt.setInt(4, numero_pergunta);
                        pstmt.setString(5, texto_pergunta);
                        pstmt.setString(6, resposta_texto);
                        // Executar a inserção
                        pstmt.execute();
                        novos++;
                        logger.info("Pergunta(s) cadastrado(s): {}", novos);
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
        logger.info("{} Registro(s) cadastrado(s)", novos);
        logger.info("{} Registro(s) atualizado(s)", atualizados);
    }

    /**
     * Deletes rows whose key matches a line. Only the first four fields are parsed, and recnum is
     * not part of the key. Parse errors are not caught here, so a malformed line ends the loop,
     * skips the remaining lines and leaves the file in place. An SQLException from the SELECT is
     * caught below, and then the file stays.
     */
    public void deletarPergunta(String FILENAME) throws IOException {
        int deletados = 0;
        String[] campos = null;
        boolean falhou = false;
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(FILENAME), java.nio.charset.StandardCharsets.ISO_8859_1))) {
            try (Connection connection = alvevio.ConexaoPropertiesHikari.getConnection()) {
                Statement stm = connection.createStatement();
                String linha;
                while ((linha = reader.readLine()) != null) {
                    campos = SEPARADOR_CAMPOS.split(linha, -1);
                    recnum = Integer.parseInt(campos[0]);
                    numero_assunto = Integer.parseInt(campos[1]);
                    numero_sub_tit = Integer.parseInt(campos[2]);
                    numero_pergunta = Integer.parseInt(campos[3]);

                    String cmd = "SELECT numero_assunto from pergunta WHERE  numero_assunto=" + numero_assunto + " AND numero_sub_tit=" + numero_sub_tit + " AND numero_pergunta=" + numero_pergunta;
                    ResultSet res = stm.executeQuery(cmd);
                    // Rows that are not found are skipped silently and do not count.
                    if (res.next()) {
                        String queryDelete = "DELETE from pergunta WHERE  numero_assunto=" + numero_assunto + " AND numero_sub_tit=" + numero_sub_tit + " AND numero_pergunta=" + numero_pergunta;
                        // Exclui o registro existente
                        try (PreparedStatement pstmt = connection.prepareStatement(queryDelete)) {
                            // Executar a exclusão
                            pstmt.execute();
                            deletados++;
                            logger.info(" Pergunta:" + numero_assunto + " excluída");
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
