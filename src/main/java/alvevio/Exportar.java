/*
 * Runs SQL queries taken from control files and either logs the result rows or writes them to
 * destination files as semicolon-terminated text, deleting the control file afterwards. Each
 * control line is split on the literal "},{"; depending on the method, its fields give a query, a
 * destination path, or both. The instance fields query and sArquivoDestino are overwritten by each
 * line and shared by all methods of one object, so exportarPortaria's cleanup sees whatever
 * destination was last set. Several exports write status files beside the data: a .ws file holding
 * Ok once the data is complete, or a .wait file present while the export runs.
 */
package alvevio;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.StringJoiner;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Exportar {

    private static final Pattern SEPARADOR_CAMPOS = Pattern.compile(Pattern.quote("},{"));
    private static final Logger logger = LoggerFactory.getLogger(Exportar.class);
    /**
     * Last query run; overwritten for each line by most exports.
     */
    private String query;
    /**
     * Destination path of the most recent line; also read in exportarPortaria's finally block.
     */
    private String sArquivoDestino;
    
    /**
     * Runs the first field of each line as a query and logs each row as [column=value, ...]; for
     * example, a row with id 5 and nome x logs "[id=5, nome=x]". Per-line errors are logged and
     * the next line runs; the control file is deleted afterwards even if the connection failed.
     */
    public void exportarTelaComando(String FILENAME) throws IOException {

        logger.info("Iniciando exportarTelaComando");

        // The control file is read as ISO-8859-1, so each byte maps to one character and no line
        // fails on decoding.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(FILENAME), StandardCharsets.ISO_8859_1))) {
            try (Connection connection = ConexaoPropertiesHikari.getConnection()) {
                try (Statement stm = connection.createStatement()) {
                    String linha;

                    String[] campos = null;
                    while ((linha = reader.readLine()) != null) {
                        try {
                            campos = SEPARADOR_CAMPOS.split(linha, -1);
                            query = campos[0];

                            // Only the first field is used, and any further fields on the line are
                            // ignored. A statement that returns no result set makes executeQuery
                            // throw SQLException, which is logged for this line only.
                            try (ResultSet res = stm.executeQuery(query)) {
                                ResultSetMetaData metaData = res.getMetaData();
                                int numeroDeColunas = metaData.getColumnCount();

                                while (res.next()) {
                                    StringJoiner joiner = new StringJoiner(", ", "[", "]");
                                    for (int coluna = 1; coluna <= numeroDeColunas; coluna++) {
                                        String nomeDaColuna = metaData.getColumnName(coluna);
                                        joiner.add(nomeDaColuna + "=" + res.getObject(coluna));
                                    }
                                    logger.info(joiner.toString().trim());
                                }
                            }
                        } catch (ArrayIndexOutOfBoundsException | NumberFormatException | SQLException exception) {
                            logger.error("Erro durante a operação: ", exception);
                        }
                    }
                }
            } catch (SQLException ex) {
                logger.error("Erro: ", ex);
            }
        } catch (IOException ex) {
            logger.error("Erro: ", ex);
        }

        // Deletar o arquivo no final do programa
        File file = new File(FILENAME);
        // Deleted unconditionally, so a control file whose queries failed is not kept for a retry.
        if (file.delete()) {
            logger.info("{} foi deletado!", file.getName());
        }

        logger.info("Finalizando exportarTelaComando");
    }

    /**
     * Exports each line's query (field 1) to the file named in field 2 over the
     * ConexaoMySQLComputex connection. It then appends the kedudados rows for every positive
     * IdPrimeiraCobranca seen and finally writes a .ws file containing Ok.
     */
    public void exportarKeduDados(String FILENAME) throws IOException {

        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(FILENAME), StandardCharsets.ISO_8859_1))) {
            try (Connection connection = ConexaoMySQLComputex.getConnection();
                 Statement stm = connection.createStatement()) {

                String linha;
                String[] campos = null;

                while ((linha = reader.readLine()) != null) {
                    try {
                        campos = SEPARADOR_CAMPOS.split(linha, -1);
                        // Recreated for each line, so the follow-up lookups apply only to this
                        // line's result.
                        ArrayList<Integer> IdPrimeiraCobranca = new ArrayList<>();

                        query = campos[0];
                        sArquivoDestino = campos[1];
                        logger.info("Query:" + query);
                        logger.info("Destino:" + sArquivoDestino);

                        File fArqEx = new File(sArquivoDestino);
                        // replace changes each ".txt" in the path, e.g. saida.txt becomes
                        // saida.ws; an old data file and marker from an earlier run are removed
                        // before new data is written.
                        File fArqOk = new File(sArquivoDestino.replace(".txt", ".ws"));
                        if (fArqEx.exists()) {
                            fArqEx.delete();
                        }
                        if (fArqOk.exists()) {
                            fArqOk.delete();
                        }
                        // An IOException opening or writing this file is not caught per line; it
                        // reaches the outer IOException catch and ends processing of the remaining
                        // lines.
                        try (FileWriter fwArq = new FileWriter(fArqEx)) {
                            try (ResultSet res = stm.executeQuery(query)) {
                                ResultSetMetaData metaData = res.getMetaData();
                                int numeroDeColunas = metaData.getColumnCount();

                                while (res.next()) {
                                    // Each value is followed by ";" including the last, and nulls
                                    // print as "null": the values 1, a, null give "1;a;null;".
                                    StringJoiner joiner = new StringJoiner(";", "", ";");
                                    for (int coluna = 1; coluna <= numeroDeColunas; coluna++) {
                                        String nomeDaColuna = metaData.getColumnName(coluna);
                                        joiner.add("" + res.getObject(coluna));
                                        //Guarda IdPrimeiraCobranca
                                        if (nomeDaColuna.equals("IdPrimeiraCobranca")) {
                                            try {
                                               // The cast works only when the driver returns an
                                               // Integer. A null value fails on unboxing in the
                                               // comparison, and another numeric type fails the
                                               // cast; both are silently ignored, so that row gets
                                               // no follow-up lookup.
                                               Integer iIdPrimeiraCobranca = (Integer) res.getObject(coluna);
                                               if (iIdPrimeiraCobranca > 0) {
                                                   IdPrimeiraCobranca.add(iIdPrimeiraCobranca);
                                               }
                                           } catch (Exception e) {}
                                        }

                                    }
                                    // CRLF inside values is replaced by a space before the CRLF
                                    // line terminator is added, so each row stays on one line; a
                                    // lone \n inside a value is kept.
                                    fwArq.write(joiner.toString().replaceAll("\r\n", " ").trim() + "\r\n");
                                }

                                // The id is appended as a number to this prefix. Each stored id
                                // adds one query, so duplicate ids produce duplicate rows in the
                                // output.
                                String SelectIdPrimeiraCobranca = "SELECT CNPJEscola, DataVencimento, MesCompetencia, AnoCompetencia, Descricao, Total, Desconto, TotalComDesconto, TotalPago, DiaPagamento, Responsavel, ResponsavelDocumento, MatriculaAluno, CodigoUnico, IdCobranca, IdCobrancaOrigem, IdPrimeiraCobranca, CodigoExterno FROM kedudados WHERE IdCobranca=";
                                logger.info("Pegando ID Cobrança Origem");
                                //Pega Cobrança
                                for (int i = 0; i < IdPrimeiraCobranca.size(); i++) {
                                    String sQueryIdPrimeiraCobranca = SelectIdPrimeiraCobranca + String.valueOf(IdPrimeiraCobranca.get(i));
                                    // Executing on the same Statement closes the first ResultSet
                                    // under JDBC, which is fine because res is no longer read
                                    // after the loop above.
                                    try (ResultSet res2 = stm.executeQuery(sQueryIdPrimeiraCobranca)) {
                                        ResultSetMetaData metaData2 = res2.getMetaData();
                                        int numeroDeColunas2 = metaData2.getColumnCount();

                                        while (res2.next()) {
                                            StringJoiner joiner = new StringJoiner(";", "", ";");
                                            for (int coluna = 1; coluna <= numeroDeColunas2; coluna++) {
                                                joiner.add("" + res2.getObject(coluna));
                                            }
                                            fwArq.write(joiner.toString().replaceAll("\r\n", " ").trim() + "\r\n");
                                        }
                                    }
                                }
                            }
                        }
                        // Written only after the data file's writer has closed, so Ok appears only
                        // when the whole line completed; any earlier exception skips it.
                        try (FileWriter fwArqOk = new FileWriter(fArqOk)) {
                            fwArqOk.write("Ok");
                        }

                    } catch (ArrayIndexOutOfBoundsException | NumberFormatException | SQLException exception) {
                        logger.error("Erro durante a operação: ", exception);
                    }
                }
            } catch (SQLException ex) {
                logger.error("Erro: ", ex);
            }
        } catch (IOException ex) {
            logger.error("Erro: ", ex);
        }

        // The control file is removed even when lines failed.
        deletarArquivo(FILENAME);
        logger.info("KeduDados: Registro(s) Exportados(s)");
    }

    /**
     * Works like the KeduDados export but uses the Hikari connection and has no marker file or
     * follow-up lookups; each row is both logged and written.
     */
    public void exportarAulaProf(String FILENAME) throws IOException {

        logger.info("Iniciando exportarAulaProf");

        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(FILENAME), StandardCharsets.ISO_8859_1))) {
            try (Connection connection = ConexaoPropertiesHikari.getConnection()) {
                try (Statement stm = connection.createStatement()) {
                    String linha;
                    String[] campos = null;

                    while ((linha = reader.readLine()) != null) {
                        try {
                            campos = SEPARADOR_CAMPOS.split(linha, -1);

                            query = campos[0];
                            sArquivoDestino = campos[1];
                            logger.info("Query:" + query);
                            logger.info("Destino:" + sArquivoDestino);

                            File fArqEx = new File(sArquivoDestino);
                            if (fArqEx.exists()) {
                                fArqEx.delete();
                            }

                            try (FileWriter fwArq = new FileWriter(fArqEx)) {
                                try (ResultSet res = stm.executeQuery(query)) {
                                    ResultSetMetaData metaData = res.getMetaData();
                                    int numeroDeColunas = metaData.getColumnCount();

                                    while (res.next()) {
                                        StringJoiner joiner = new StringJoiner(";", "", ";");
                                        for (int coluna = 1; coluna <= numeroDeColunas; coluna++) {
                                            joiner.add("" + res.getObject(coluna));
                                        }
                                        logger.info(joiner.toString());
                                        // trim runs before the replacements, and then CRLF and LF
                                        // become "|": a value a\r\nb\nc ends up as a|b|c on one
                                        // line.
                                        fwArq.write(joiner.toString().trim().replaceAll("\r\n", "|").replaceAll("\n", "|") + "\r\n");
                                    }
                                }
                            }
                        } catch (ArrayIndexOutOfBoundsException | NumberFormatException | SQLException exception) {
                            logger.error("Erro durante a operação: ", exception);
                        }
                    }
                }
            } catch (SQLException ex) {
                logger.error("Erro: ", ex);
            }
        } catch (IOException ex) {
            logger.error("Erro: ", ex);
        }

        deletarArquivo(FILENAME);
        logger.info("Finalizando exportarAulaProf");
    }

    /**
     * Uses only field 1 of each line, as the destination. For each line it runs the fixed query
     * for unexported portaria rows, writes them there, and marks each written row exportado=1.
     */
    public void exportarPortaria(String FILENAME) throws IOException {
        logger.info("Iniciando exportarPortaria");

        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(FILENAME), StandardCharsets.ISO_8859_1))) {
            try (Connection connection = ConexaoPropertiesHikari.getConnection()) {

                try (Statement stm = connection.createStatement()) {
                    String linha;
                    String[] campos = null;

                    try (PreparedStatement updateStmt = connection.prepareStatement("UPDATE portaria SET exportado=1 WHERE id=?")) {
                        while ((linha = reader.readLine()) != null) {
                            try {
                                campos = SEPARADOR_CAMPOS.split(linha, -1);

                                // Rows are marked as exported while they are being written, so a
                                // second line in the same control file only receives rows inserted
                                // since the first line ran.
                                query = "SELECT `id`, `data`, `mascara`, `matricula`, `afinidade`, `nome`, `id_inner`, `tipo_acesso` FROM `portaria` WHERE `exportado` = 0;";
                                sArquivoDestino = campos[0];

                                logger.info("Query:" + query);
                                logger.info("Destino:" + sArquivoDestino);

                                File fArqEx = new File(sArquivoDestino);
                                if (fArqEx.exists()) {
                                    fArqEx.delete();
                                }
                                //Cria um arquivo como status do arquivo destino, esse é deletado depois que tudo estiver pronto 
                                try (FileWriter fwWait = new FileWriter(new File(sArquivoDestino + ".wait"))) {
                                    fwWait.write(query);
                                }

                                try (FileWriter fwArq = new FileWriter(fArqEx)) {
                                    try (ResultSet res = stm.executeQuery(query)) {
                                        ResultSetMetaData metaData = res.getMetaData();
                                        int numeroDeColunas = metaData.getColumnCount();

                                        while (res.next()) {
                                            StringJoiner joiner = new StringJoiner(";", "", ";");
                                            for (int coluna = 1; coluna <= numeroDeColunas; coluna++) {
                                                joiner.add("" + res.getObject(coluna));
                                            }
                                            logger.info(joiner.toString());
                                            fwArq.write(joiner.toString().trim().replaceAll("\r\n", "|").replaceAll("\n", "|") + "\r\n");

                                            // Marks the row just written using column 1 (id). Each
                                            // update runs individually and immediately, so rows
                                            // processed before a later failure stay marked.
                                            updateStmt.setInt(1, res.getInt(1));
                                            updateStmt.execute();
                                        }
                                    }
                                }
                            } catch (ArrayIndexOutOfBoundsException | NumberFormatException | SQLException exception) {
                                logger.error("Erro durante a operação: ", exception);
                            }
                        }
                    }
                }
            }
        } catch (SQLException | IOException ex) {
            logger.error("Erro durante a operação: ", ex);
        } finally {
            // Runs even on failure and removes the control file. sArquivoDestino is an instance
            // field, so it may still hold a destination from an earlier line or an earlier call on
            // this object.
            deletarArquivo(FILENAME);
            if (sArquivoDestino != null) {
                deletarArquivo(sArquivoDestino + ".wait");
            }
        }
        logger.info("Finalizando exportarPortaria");

    }

    /**
     * Returns early, without deleting anything, when the file is missing. Otherwise each line is
     * handed to executarConsulta on one shared connection, and the control file is deleted in
     * finally.
     */
    public void exportarTextoComando(String FILENAME) {
        logger.info("Iniciando exportarTextoComando");

        if (!Files.exists(Paths.get(FILENAME))) {
            logger.error("Arquivo não encontrado: " + FILENAME);
            return;
        }

        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(FILENAME), StandardCharsets.ISO_8859_1));
             Connection connection = ConexaoPropertiesHikari.getConnection()) {
            String linha;
            while ((linha = reader.readLine()) != null) {
                // Each line opens its own Statement and catches its own errors, so a failing line
                // does not stop the following ones.
                executarConsulta(connection, linha);
            }
            logger.info("Registro(s) Executado(s)");
        } catch (IOException e) {
            logger.error(FILENAME + "Erro ao ler o arquivo: ", e);
        } catch (SQLException e) {
            logger.error("Erro ao obter conexão: ", e);
        } finally {
            deletarArquivo(FILENAME);
        }
        logger.info("Finalizando exportarTextoComando");
    }

    /**
     * Expects query},{destination. Writes the rows as UTF-8 to the destination with a .wait file
     * beside it, then makes a windows-1252 copy at destination.ansi; errors are logged for this
     * line only.
     */
    private void executarConsulta(Connection connection, String linha) {
        // A local variable that shadows the field, so this path never changes the instance state.
        String sArquivoDestino = null;

        try {
            String[] campos = SEPARADOR_CAMPOS.split(linha, -1);

            // A line with no separator yields a single field and is rejected here, e.g. "SELECT 1"
            // alone.
            if (campos.length < 2) {
                logger.error("Formato de linha inválido: " + linha);
                return;
            }

            String query = campos[0];
            sArquivoDestino = campos[1];

            // Resources close in reverse order (data file, .wait writer, statement) before
            // converterParaANSI reads the data file, so all written rows are flushed first. The
            // destination is truncated on open even if the query then fails.
            try (Statement stm = connection.createStatement();
                 FileWriter fwWait = new FileWriter(new File(sArquivoDestino + ".wait"));
                 FileWriter fwArq = new FileWriter(new File(sArquivoDestino), StandardCharsets.UTF_8)) {

                fwWait.write(query);

                try (ResultSet res = stm.executeQuery(query)) {
                    ResultSetMetaData metaData = res.getMetaData();
                    int numeroDeColunas = metaData.getColumnCount();

                    while (res.next()) {
                        StringJoiner joiner = new StringJoiner(";", "", ";");
                        for (int coluna = 1; coluna <= numeroDeColunas; coluna++) {
                            joiner.add("" + res.getObject(coluna));
                        }
                        logger.info(joiner.toString());
                        // Unlike the other exports, embedded line breaks are not replaced here, so
                        // a value containing a newline spans several lines.
                        fwArq.write(joiner.toString().trim() + "\r\n");
                    }
                }
            }

            // Skipped when any exception above occurred, so a failed query produces no .ansi file.
            converterParaANSI(sArquivoDestino, sArquivoDestino + ".ansi");

        } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
            logger.error("Erro durante a operação: ", exception);
        } catch (IOException | SQLException ex) {
            logger.error("Erro: ", ex);
        } finally {
            if (sArquivoDestino != null) {
                // Removes the .wait file whether the export succeeded or not.
                deletarArquivo(sArquivoDestino + ".wait");
            }
        }
    }

    /**
     * Re-encodes line by line. OutputStreamWriter replaces characters that windows-1252 cannot
     * represent instead of failing, and newLine writes the platform separator, so the copy uses
     * \r\n only on Windows.
     */
    private void converterParaANSI(String arquivoOrigem, String arquivoDestino) {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(arquivoOrigem), StandardCharsets.UTF_8));
             BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(arquivoDestino), Charset.forName("windows-1252")))) {
            String linha;
            while ((linha = reader.readLine()) != null) {
                writer.write(linha);
                writer.newLine();
            }
        } catch (IOException e) {
            logger.error("Erro ao converter o arquivo para ANSI: ", e);
        }
    }

    /**
     * delete also returns false for a missing file, so this logs an error whenever the file was
     * already gone.
     */
    private void deletarArquivo(String FILENAME) {
        File file = new File(FILENAME);
        if (file.delete()) {
            logger.info("{} foi deletado!", file.getName());
        } else {
            logger.error("Erro ao deletar o arquivo {}", file.getName());
        }
    }
}
