/*
 * Keeps the delivered flag of student documents in docsalun in step with a text file, and removes
 * rows listed in a second file. Both methods split each ISO-8859-1 line on "},{" and copy the
 * fields into the instance fields as text. They bind those fields as strings to statements
 * prepared anew for each line, with no batching. salvarDocsAlun checks the four-part key with a
 * SELECT, then either updates entregou on every row with that key or inserts a new row;
 * deletarDocsAlun deletes every row with the key when the SELECT finds one. The input file is
 * removed only when no caught SQL failure set falhou.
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

public class DocumentosAlunos {

    /**
     * Splits on the literal "},{", so "10},{3},{4},{5},{S" gives Matricula "10" and Entregou "S".
     */
    private static final Pattern SEPARADOR_CAMPOS = Pattern.compile(Pattern.quote("},{"));
    private static final org.slf4j.Logger logger = LoggerFactory.getLogger(DocumentosAlunos.class);

    /**
     * Hold the current line's values as unconverted text; each line overwrites them in both
     * methods, and they keep the last line's values after a call.
     */
    private String Matricula;
    private String Codigo_Escola;
    private String Ano;
    private String Codigo_Documento;
    private String Entregou;

    public void salvarDocsAlun(String FILENAME) throws IOException {
        int atualizados = 0;
        int novos = 0;
        String[] campos = null;
        boolean falhou = false;

        // Read failures are not caught in this method; they leave as IOException before the
        // file-deletion step.
        try (BufferedReader reader = new BufferedReader(
            new InputStreamReader(new FileInputStream(FILENAME), StandardCharsets.ISO_8859_1))) {
            try (Connection connection = ConexaoPropertiesHikari.getConnection()) {
                String linha;
                while ((linha = reader.readLine()) != null) {
                    // The -1 limit keeps trailing empty fields, so a line ending in "},{" sets
                    // Entregou to ""; a sixth or later field is ignored.
                    campos = SEPARADOR_CAMPOS.split(linha, -1);
                    Matricula = campos[0];
                    Codigo_Escola = campos[1];
                    Ano = campos[2];
                    Codigo_Documento = campos[3];
                    Entregou = campos[4];

                    String cmd = "SELECT id from docsalun WHERE  matricula = ?" +
                        " AND codigo_escola = ? and ano = ?" +
                        " and Codigo_Documento = ?";

                    // No parsing happens here, so any conversion to the column types is left to
                    // the database. A failing select escapes to the outer catch and ends the loop,
                    // and the file then stays.
                    try (PreparedStatement selectStmt = connection.prepareStatement(cmd)) {
                        selectStmt.setString(1, Matricula);
                        selectStmt.setString(2, Codigo_Escola);
                        selectStmt.setString(3, Ano);
                        selectStmt.setString(4, Codigo_Documento);
                        try (ResultSet res = selectStmt.executeQuery()) {
                            // Only whether a row exists matters here; the returned id is not used,
                            // because the update filters by the key again.
                            if (res.next()) {
                                // O registro existe, atualiza
                                String queryUpdate = "UPDATE docsalun SET entregou=? WHERE  " +
                                    "matricula = ?" +
                                    " AND codigo_escola = ? and ano = ?" +
                                    " and Codigo_Documento = ?";

                                // The WHERE repeats the key, so every row sharing it gets the new
                                // entregou, while atualizados grows by one per line whatever the
                                // number of rows changed.
                                try (PreparedStatement pstmt = connection.prepareStatement(queryUpdate)) {
                                    pstmt.setString(1, Entregou);
                                    pstmt.setString(2, Matricula);
                                    pstmt.setString(3, Codigo_Escola);
                                    pstmt.setString(4, Ano);
                                    pstmt.setString(5, Codigo_Documento);
                                    pstmt.executeUpdate();
                                    atualizados++;
                                    logger.info("DocsAlun(s) atualizada(s): {}", atualizados);
                                    pstmt.close();
                                } catch (SQLException e) {
                                    logger.error("Erro durante a operação: ", e);
                                    falhou = true;
                                }
                            } else {
                                // O registro não existe, realiza o INSERT
                                String queryInsert = "INSERT INTO docsalun (matricula, codigo_escola, ano, codigo_documento, " +
                                    "entregou) VALUES (?, ?, ?, ?, ?)";

                                // Insert and update failures are logged per line and keep the file,
                                // and the loop continues.
                                try (PreparedStatement pstmt = connection.prepareStatement(queryInsert)) {
                                    // Only the five file fields are written; recnum is not set by
                                    // this insert.
                                    pstmt.setString(1, Matricula);
                                    pstmt.setString(2, Codigo_Escola);
                                    pstmt.setString(3, Ano);
                                    pstmt.setString(4, Codigo_Documento);
                                    pstmt.setString(5, Entregou);

                                    // The row goes in at once, so a key repeated later in the file
                                    // is found by its select and takes the update path.
                                    pstmt.execute();
                                    novos++;
                                    logger.info("DocsAlun(s) cadastrado(s): {}", novos);
                                    pstmt.close();
                                } catch (SQLException e) {
                                    logger.error("Erro durante a operação: ", e);
                                    falhou = true;
                                }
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

        // Not reached after an uncaught exception from a short line. Com falha no banco o arquivo
        // fica, para nova tentativa.
        File fileTxt = new File(FILENAME);
        if (!falhou && fileTxt.delete()) {
            logger.info("{} foi deletado!", fileTxt.getName());
        }
        // Counts include only the statements that ran without an SQLException.
        logger.info("{} Registro(s) cadastrado(s)", novos);
        logger.info("{} Registro(s) atualizado(s)", atualizados);
    }

    /**
     * Each line needs at least four fields, bound as text. deletados counts deletions.
     */
    public void deletarDocsAlun(String FILENAME) throws IOException {
        // Grows by one for each line whose DELETE ran, however many rows that DELETE removed.
        int deletados = 0;
        String[] campos = null;
        boolean falhou = false;

        try (BufferedReader reader = new BufferedReader(
            new InputStreamReader(new FileInputStream(FILENAME), StandardCharsets.ISO_8859_1))) {
            try (Connection connection = ConexaoPropertiesHikari.getConnection()) {
                String linha;
                while ((linha = reader.readLine()) != null) {
                    // Only the first four fields are read; a fifth field such as an entregou value
                    // is ignored if present.
                    campos = SEPARADOR_CAMPOS.split(linha, -1);
                    Matricula = campos[0];
                    Codigo_Escola = campos[1];
                    Ano = campos[2];
                    Codigo_Documento = campos[3];
                    String cmd = "SELECT id from docsalun WHERE  matricula = ?" +
                        " and codigo_escola = ?" + " and ano = ?" +
                        " and codigo_documento = ?";

                    System.out.println(cmd);
                    try (PreparedStatement selectStmt = connection.prepareStatement(cmd)) {
                        selectStmt.setString(1, Matricula);
                        selectStmt.setString(2, Codigo_Escola);
                        selectStmt.setString(3, Ano);
                        selectStmt.setString(4, Codigo_Documento);
                        // A failure in this select or in preparing it is not caught for the line
                        // alone: it reaches the outer catch, ends the loop and keeps the file.
                        try (ResultSet res = selectStmt.executeQuery()) {
                            System.out.println("Entrou:" + res);
                            if (res.next()) { // Registro existe na base de dados
                                String queryDelete = "DELETE from docsalun WHERE  matricula = ?" +
                                    " and codigo_escola = ?" + " and ano = ?" +
                                    " and codigo_documento = ?";
                                System.out.println(queryDelete);
                                try (PreparedStatement pstmt = connection.prepareStatement(queryDelete)) {
                                    pstmt.setString(1, Matricula);
                                    pstmt.setString(2, Codigo_Escola);
                                    pstmt.setString(3, Ano);
                                    pstmt.setString(4, Codigo_Documento);
                                    System.out.println(pstmt);
                                    pstmt.executeUpdate();
                                    deletados++;
                                    logger.info("DocsAlun excluída: {}", deletados);
                                    pstmt.close();
                                } catch (SQLException e) {
                                    logger.error("Erro durante a operação: ", e);
                                    falhou = true;
                                }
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
        // delete returns false when the file is absent or cannot be removed, and nothing is logged
        // then.
        if (!falhou && fileTxt.delete()) {
            logger.info("{} foi deletado!", fileTxt.getName());
        }
        System.out.println(deletados + " Registro excluído");
    }
}
