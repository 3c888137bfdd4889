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
 * Keeps the prefinan table in step with a text file whose fields are separated by the literal
 * "},{".
 */
public class PreFinan {

    /**
     * Quoted so the braces and comma match literally. Limit -1 keeps trailing empty fields. For
     * example, "7},{1},{100},{3},{2},{150.00},{0.00},{150.00},{1" gives recnum 7, ano 1, matricula
     * 100, codigo_evento 3, prestacao 2 and liberado 1.
     */
    private static final Pattern SEPARADOR_CAMPOS = Pattern.compile(Pattern.quote("},{"));
    private static final org.slf4j.Logger logger = LoggerFactory.getLogger(PreFinan.class);
    private int recnum;
    private int ano;
    private int matricula;
    private int codigo_evento;
    private int prestacao;
    private String valor_tabela;
    private String valor_desconto;
    private String valor_a_pagar;
    private int liberado;

    /**
     * Inserts or updates rows keyed by ano, matricula, codigo_evento and prestacao. The three
     * money values are kept as the text read and bound with setString. SQL and IO exceptions are
     * caught inside; when the database work or the reading fails the file stays.
     */
    public void salvarPreFinan(String FILENAME) throws IOException {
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
                    ano = Integer.parseInt(campos[1]);
                    matricula = Integer.parseInt(campos[2]);
                    codigo_evento = Integer.parseInt(campos[3]);
                    prestacao = Integer.parseInt(campos[4]);
                    // Amounts are not parsed, so their format reaches the database unchanged.
                    valor_tabela = campos[5];
                    valor_desconto = campos[6];
                    valor_a_pagar = campos[7];
                    liberado = Integer.parseInt(campos[8]);
                } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
                    logger.info(exception + " Código:" + ano);
                    continue;
                }
                // Verificar se o registro do PreFinan já existe no banco de dados
                String cmd = "SELECT ano from prefinan WHERE  ano=" + ano + " AND matricula=" + matricula + " AND codigo_evento=" + codigo_evento + " AND prestacao=" + prestacao;
                ResultSet res = stm.executeQuery(cmd);

                // Only the existence of a row matters; the selected column is never read.
                if (res.next()) {
                    // O registro já existe, então atualize os dados
                    String queryUpdate = "UPDATE prefinan SET recnum=?, valor_tabela=?, valor_desconto=?, valor_a_pagar=?, liberado=? WHERE  ano=" + ano + " AND matricula=" + matricula + " AND codigo_evento=" + codigo_evento + " AND prestacao=" + prestacao;
                    try (PreparedStatement pstmt = connection.prepareStatement(queryUpdate)) {
                        // Preencher os parâmetros do PreparedStatement
                        pstmt.setInt(1, recnum);
                        pstmt.setString(2, valor_tabela);
                        pstmt.setString(3, valor_desconto);
                        pstmt.setString(4, valor_a_pagar);
                        pstmt.setInt(5, liberado);
                        // Executar a atualização
                        pstmt.executeUpdate();
                        atualizados++;
                        logger.info("PreFinan(s) atualizado(s): {}", atualizados);
                        pstmt.close();
                    } catch (SQLException e) {
                        logger.error("Erro durante a operação: ", e);
                        falhou = true;
                    }
                } else {
                    // O registro não existe, então insira um novo registro
                    res.close();
                    String queryInsert = "INSERT INTO prefinan (recnum,ano,matricula, codigo_evento, prestacao, valor_tabela, valor_desconto, valor_a_pagar, liberado) VALUES (?,?,?,?,?,?,?,?,?)";
                    try (PreparedStatement pstmt = connection.prepareStatement(queryInsert)) {
                        pstmt.setInt(1, recnum);
                        pstmt.setInt(2, ano);
                        pstmt.setInt(3, matricula);
                        pstmt.setInt(4, codigo_evento);
                        pstmt.setInt(5, prestacao);
                        pstmt.setString(6, valor_tabela);
                        pstmt.setString(7, valor_desconto);
                        pstmt.setString(8, valor_a_pagar);
                        pstmt.setInt(9, liberado);
                        // Executar a inserção
                        pstmt.execute();
                        novos++;
                        logger.info("PreFinan(s) cadastrado(s): {}", novos);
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
     * Deletes rows whose four-column key matches a line. Fields after prestacao are ignored, and
     * recnum is parsed but unused. Parse errors are not caught, so a malformed line ends the loop
     * and leaves the file in place. An SQLException is caught below, and then the file stays.
     */
    public void deletarPreFinan(String FILENAME) throws IOException {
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
                    ano = Integer.parseInt(campos[1]);
                    matricula = Integer.parseInt(campos[2]);
                    codigo_evento = Integer.parseInt(campos[3]);
                    prestacao = Integer.parseInt(campos[4]);

                    String cmd = "SELECT ano from prefinan WHERE  ano=" + ano + " AND matricula=" + matricula + " AND codigo_evento=" + codigo_evento + " AND prestacao=" + prestacao;
                    ResultSet res = stm.executeQuery(cmd);
                    // Lines with no matching row are skipped silently and do not count.
                    if (res.next()) {
                        String queryDelete = "DELETE from prefinan WHERE  ano=" + ano + " AND matricula=" + matricula + " AND codigo_evento=" + codigo_evento + " AND prestacao=" + prestacao;
                        // Exclui o registro existente
                        try (PreparedStatement pstmt = connection.prepareStatement(queryDelete)) {
                            // Executar a exclusão
                            pstmt.execute();
                            deletados++;
                            // The log shows only ano, not the full key.
                            logger.info(" PreFinan:" + ano + " excluída");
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
