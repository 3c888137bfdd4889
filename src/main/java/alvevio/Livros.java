/*
 * Reads a text file of book records, one per line, with fields separated by "},{". It either
 * upserts them into the livros table or deletes rows by cod_livro, and then deletes the input
 * file. salvarLivros parses each line into the instance fields and looks up the row id by
 * cod_livro. It then queues an UPDATE or an INSERT and flushes both batches every 118 lines.
 * deletarLivros reads only the code in the second field. Both methods keep the parsed values in
 * instance fields between parsing and binding, so concurrent calls on one instance would overwrite
 * each other's values.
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

public class Livros implements AutoCloseable {

    /**
     * The braces are escaped because they are regex metacharacters. Every split uses limit -1, so
     * trailing empty fields are kept and still count toward the required positions.
     */
    private static final Pattern SEPARADOR_CAMPOS = Pattern.compile("\\},\\{");

    private static final org.slf4j.Logger logger = LoggerFactory.getLogger(Livros.class);
    /**
     * These fields hold the current line's parsed values from the parsing step until the
     * statements are bound.
     */
    private int recnum;
    private int cod_livro;
    private int cod_secao;
    private int cod_categoria;
    private String isbn;
    private String issn;
    private String titulo;
    private String autor;
    private String co_autor;
    private String tipo;
    private String editora;
    private String cidade;
    private String uf;
    private String ano_da_edicao;
    private String volume;
    private int paginas;
    private String status;
    private int qtd_de_copias;
    private String data_da_compra;
    private String valor_de_compra;
    private String anexos;
    private String palavras_chave;
    private String foto;
    private String alterado;
    private String cutter;
    private String cdd;
    private String edicao;
    private String nota;
    private String outros;

    public void salvarLivros(String FILENAME) throws IOException {
        logger.info("Iniciando salvarLivros");
        int atualizados = 0;
        int novos = 0;
        int count = 0;
        // The counter covers updates and inserts together, so both batches are flushed after every
        // 118 accepted lines.
        final int batchsize = 118;
        String linha = null;
        String[] campos = null;
        ResultSet res = null;

        // All three statements are prepared once and reused for every line. The resources close in
        // reverse order: statements, then the connection, then the reader.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(FILENAME), StandardCharsets.ISO_8859_1)); Connection connection = ConexaoPropertiesHikari.getConnection(); // HikariCP
            PreparedStatement selectStmt = connection.prepareStatement("SELECT id FROM livros WHERE cod_livro=?"); PreparedStatement updateStmt = connection.prepareStatement("UPDATE livros SET recnum=?, cod_livro=?, cod_secao=?, cod_categoria=?, isbn=?, issn=?, titulo=?, autor=?, co_autor=?, tipo=?, editora=?, cidade=?, uf=?, ano_da_edicao=?, volume=?, paginas=?, status=?, qtd_de_copias=?, data_da_compra=?, valor_de_compra=?, anexos=?, palavras_chave=?, foto=?, alterado=?, cutter=?, cdd=?, edicao=?, nota=?, outros=? WHERE id=?"); PreparedStatement insertStmt = connection.prepareStatement("INSERT INTO livros (recnum, cod_livro, cod_secao, cod_categoria, isbn, issn, titulo, autor, co_autor, tipo, editora, cidade, uf, ano_da_edicao, volume, paginas, status, qtd_de_copias, data_da_compra, valor_de_compra, anexos, palavras_chave, foto, alterado, cutter, cdd, edicao, nota, outros ) VALUES (?,?,?,?,?,?,?,?,?,?, ?,?,?,?,?,?,?,?,?,?, ?,?,?,?,?,?,?,?,?)")

        ) {
            while ((linha = reader.readLine()) != null) {

                try {
                    campos = SEPARADOR_CAMPOS.split(linha, -1);

                    // Fields 0 to 3, 15 and 17 must parse as int. A non-numeric value, or a line
                    // with fewer than 29 fields, is logged and skipped before any database call.
                    // Fields past index 28 are ignored.
                    recnum = Integer.parseInt(campos[0]);
                    cod_livro = Integer.parseInt(campos[1]);
                    cod_secao = Integer.parseInt(campos[2]);
                    cod_categoria = Integer.parseInt(campos[3]);
                    isbn = campos[4];
                    issn = campos[5];
                    titulo = campos[6];
                    autor = campos[7];
                    co_autor = campos[8];
                    tipo = campos[9];
                    editora = campos[10];
                    cidade = campos[11];
                    uf = campos[12];
                    ano_da_edicao = campos[13];
                    volume = campos[14];
                    paginas = Integer.parseInt(campos[15]);
                    status = campos[16];
                    qtd_de_copias = Integer.parseInt(campos[17]);
                    data_da_compra = campos[18];
                    valor_de_compra = campos[19];
                    anexos = campos[20];
                    palavras_chave = campos[21];
                    foto = campos[22];
                    alterado = campos[23];
                    cutter = campos[24];
                    cdd = campos[25];
                    edicao = campos[26];
                    nota = campos[27];
                    outros = campos[28];

                } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
                    logger.error("Erro ao processar linha: {} - {}", linha, exception);
                    continue;
                }

                // Rows are matched by cod_livro, not by recnum. If several rows share a code, only
                // the first id returned is updated.
                selectStmt.setInt(1, cod_livro);

                try {
                    res = selectStmt.executeQuery();

                    // An existing row has all 29 columns overwritten, including cod_livro with its
                    // own value. The id read from the lookup goes into the WHERE clause.
                    if (res.next()) {
                        // Atualiza registro existente
                        updateStmt.setInt(1, recnum);
                        updateStmt.setInt(2, cod_livro);
                        updateStmt.setInt(3, cod_secao);
                        updateStmt.setInt(4, cod_categoria);
                        updateStmt.setString(5, isbn);
                        updateStmt.setString(6, issn);
                        updateStmt.setString(7, titulo);
                        updateStmt.setString(8, autor);
                        updateStmt.setString(9, co_autor);
                        updateStmt.setString(10, tipo);
                        updateStmt.setString(11, editora);
                        updateStmt.setString(12, cidade);
                        updateStmt.setString(13, uf);
                        updateStmt.setString(14, ano_da_edicao);
                        updateStmt.setString(15, volume);
                        updateStmt.setInt(16, paginas);
                        updateStmt.setString(17, status);
                        updateStmt.setInt(18, qtd_de_copias);
                        // Exactly ten spaces, the literal text "null" or an empty field become SQL
                        // NULL. Any other value, including a different count of spaces, is sent as
                        // a string for the database to convert.
                        if (data_da_compra.equals("          ") || data_da_compra.equals("null") || data_da_compra.isEmpty()) {
                            updateStmt.setNull(19, java.sql.Types.DATE); // Definir como NULL
                        } else {
                            updateStmt.setString(19, data_da_compra);
                        }
                        updateStmt.setString(20, valor_de_compra);
                        updateStmt.setString(21, anexos);
                        updateStmt.setString(22, palavras_chave);
                        updateStmt.setString(23, foto);
                        updateStmt.setString(24, alterado);
                        updateStmt.setString(25, cutter);
                        updateStmt.setString(26, cdd);
                        updateStmt.setString(27, edicao);
                        updateStmt.setString(28, nota);
                        updateStmt.setString(29, outros);
                        updateStmt.setInt(30, res.getInt(1)); // Define o id para a cláusula WHERE
                        updateStmt.addBatch();
                        atualizados++;
                    } else {
                        // Adiciona novo registro
                        insertStmt.setInt(1, recnum);
                        insertStmt.setInt(2, cod_livro);
                        insertStmt.setInt(3, cod_secao);
                        insertStmt.setInt(4, cod_categoria);
                        insertStmt.setString(5, isbn);
                        insertStmt.setString(6, issn);
                        insertStmt.setString(7, titulo);
                        insertStmt.setString(8, autor);
                        insertStmt.setString(9, co_autor);
                        insertStmt.setString(10, tipo);
                        insertStmt.setString(11, editora);
                        insertStmt.setString(12, cidade);
                        insertStmt.setString(13, uf);
                        insertStmt.setString(14, ano_da_edicao);
                        insertStmt.setString(15, volume);
                        insertStmt.setInt(16, paginas);
                        insertStmt.setString(17, status);
                        insertStmt.setInt(18, qtd_de_copias);
                        if (data_da_compra.equals("          ") || data_da_compra.equals("null") || data_da_compra.isEmpty()) {
                            insertStmt.setNull(19, java.sql.Types.DATE); // Definir como NULL
                        } else {
                            insertStmt.setString(19, data_da_compra);
                        }
                        insertStmt.setString(20, valor_de_compra);
                        insertStmt.setString(21, anexos);
                        insertStmt.setString(22, palavras_chave);
                        insertStmt.setString(23, foto);
                        insertStmt.setString(24, alterado);
                        insertStmt.setString(25, cutter);
                        insertStmt.setString(26, cdd);
                        insertStmt.setString(27, edicao);
                        insertStmt.setString(28, nota);
                        insertStmt.setString(29, outros);
                        insertStmt.addBatch();
                        novos++;
                    }

                    // The update batch runs before the insert batch. A batch failure is only
                    // logged, and the counter is still reset, so reading goes on with the next
                    // line.
                    if (++count == batchsize) {
                        try {
                            updateStmt.executeBatch();
                            insertStmt.executeBatch();
                        } catch (SQLException sqlEx) {
                            logger.error("Erro ao executar batch: ", sqlEx);
                        }
                        count = 0;
                        logger.info("Livros(s): {} atualizados, {} novos", atualizados, novos);
                    }

                } catch (SQLException sqlEx) {
                    logger.error("Erro ao executar SQL para linha: {} - {}", linha, sqlEx);
                } finally {
                    // The result set is closed after every line. The variable keeps its reference,
                    // so the outer finally may close the last one again, which JDBC treats as a
                    // no-op.
                    if (res != null) {
                        try {
                            res.close();
                        } catch (SQLException sqlEx) {
                            logger.error("Erro ao fechar ResultSet: ", sqlEx);
                        }
                    }
                }
            }

            // Executa os lotes restantes
            if (count > 0) {
                try {
                    updateStmt.executeBatch();
                    insertStmt.executeBatch();
                    logger.info("Livros(s): {} atualizados, {} novos", atualizados, novos);
                } catch (SQLException sqlEx) {
                    logger.error("Erro ao executar lotes finais: ", sqlEx);
                }
            }

        } catch (IOException | SQLException ex) {
            logger.error("Erro durante a operação de salvarLivros: ", ex);
        } finally {
            // Fechar recursos e realizar limpeza
            if (res != null) {
                try {
                    res.close();
                } catch (SQLException sqlEx) {
                    logger.error("Erro ao fechar res: ", sqlEx);
                }
            }

            // Deletar o arquivo de texto
            File fileTxt = new File(FILENAME);
            // The input file is deleted in the finally block even after errors, so skipped or
            // failed lines are not retried from it.
            if (fileTxt.delete()) {
                logger.info(fileTxt.getName() + " foi deletado!");
            }

            linha = null;
            campos = null;

            // Logs finais
            logger.info("{} Registro(s) cadastrado(s)", novos);
            logger.info("{} Registro(s) atualizado(s)", atualizados);
            logger.info("Finalizando salvarLivros");
        }
    }

    /**
     * For each line whose second field parses as an int, deletes the livros rows with that
     * cod_livro when at least one exists, then deletes the input file.
     */
    public void deletarLivros(String FILENAME) throws IOException {

        String linha;
        int deletados = 0;
        String[] campos = null;

        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(FILENAME), StandardCharsets.ISO_8859_1))) {
            // A database failure is printed and swallowed here. An IOException from the reader
            // propagates to the caller instead, and in that case the input file is not deleted.
            try (Connection connection = ConexaoPropertiesHikari.getConnection()) {

                Statement stm = connection.createStatement();

                while ((linha = reader.readLine()) != null) {
                    try {
                        // Only index 1 is used, so a line needs just two fields. Lines that are
                        // too short or not numeric are skipped.
                        campos = SEPARADOR_CAMPOS.split(linha, -1); // -1 para manter todas as posições de valor

                        // Converte o código do livro
                        cod_livro = Integer.parseInt(campos[1]);
                    } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
                        logger.info(exception + " cod_livro:" + cod_livro);
                        continue;
                    }

                    // cod_livro is an int, so the concatenated SQL contains only digits.
                    String cmd = "SELECT cod_livro from livros WHERE  cod_livro = " + cod_livro;

                    ResultSet res = stm.executeQuery(cmd);

                    // The existence check means deletados counts only codes that were present. The
                    // DELETE removes every row with that code but adds one to the counter.
                    if (res.next()) {

                        String queryDelete = "DELETE from livros WHERE  cod_livro = " + cod_livro;
                        System.out.println(queryDelete);

                        try (PreparedStatement pstmt = connection.prepareStatement(queryDelete)) {

                            System.out.println(pstmt);
                            pstmt.executeUpdate();
                            deletados++;
                            logger.info("Livros excluído: {}", deletados);

                            pstmt.close();
                        } catch (SQLException e) {
                            System.out.println(e + " cod_livro:" + cod_livro);
                        }
                    }
                }
                connection.close();
            } catch (SQLException ex) {
                System.out.println(ex + " cod_livro:" + cod_livro);
            }
        }
        // This point is reached only when reading finished without an IOException, including after
        // a swallowed database error.
        File fileTxt = new File(FILENAME);
        if (fileTxt.delete()) { // Exclui o arquivo de texto
            logger.info(fileTxt.getName() + " foi deletado!");
        }
        System.out.println(deletados + " Registro excluído");

    }

    @Override
    public void close() {
        logger.info("Recursos liberados em Livros.");
    }
}
