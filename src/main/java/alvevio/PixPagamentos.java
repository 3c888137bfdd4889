/*
 * Starts pix.jar once per code in the confpix table, passing a date window and, in one method, a
 * matrícula read from a file. Each launch uses ProcessBuilder with stdout appended to pixws.log
 * and stderr shared with this process. The methods never wait for the children and only pause one
 * second between launches. The file-driven methods delete their input file in a finally block once
 * the database step is reached.
 */
package alvevio;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.List;

import org.slf4j.LoggerFactory;

public class PixPagamentos implements AutoCloseable {

    private static final org.slf4j.Logger logger = LoggerFactory.getLogger(PixPagamentos.class);

    public void consultarPagamentos() throws SQLException, IOException {
        String date1;
        String date2;
        LocalDate date1Obj;
        LocalDate date2Obj;

        // The window runs from three days before today to one day after: a run on day 10 gives day
        // 7 through day 11, and LocalDate carries the count across month ends.
        date1Obj = LocalDate.now().plusDays(-3);
        date2Obj = LocalDate.now().plusDays(1);
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd");// Define o formato desejado
        date1 = date1Obj.format(formatter);
        date2 = date2Obj.format(formatter);

        try (
                Connection connection = alvevio.ConexaoPropertiesHikari.getConnection(); Statement stm = connection.createStatement(); ResultSet res = stm.executeQuery("SELECT `codigo` FROM `confpix` WHERE 1")) {
            while (res.next()) {
                iniciarPixJar(date1, date2, res.getString(1));
                // An interrupt during this sleep ends the loop through the catch below, so the
                // remaining codes are not launched.
                Thread.sleep(1000); // Delay de 1 segundo
            }
        } catch (InterruptedException ex) {
            logger.error("Erro: ", ex);
        }
    }

    /**
     * Same window and launches as the no-argument version; the file is never read, only deleted in
     * finally, so it is removed even when the query throws SQLException.
     */
    public void consultarPagamentos(String FILENAME) throws SQLException, IOException {
        String date1;
        String date2;
        LocalDate date1Obj;
        LocalDate date2Obj;

        date1Obj = LocalDate.now().plusDays(-3);
        date2Obj = LocalDate.now().plusDays(1);
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd");// Define o formato desejado
        date1 = date1Obj.format(formatter);
        date2 = date2Obj.format(formatter);

        try (
                Connection connection = alvevio.ConexaoPropertiesHikari.getConnection(); Statement stm = connection.createStatement(); ResultSet res = stm.executeQuery("SELECT `codigo` FROM `confpix` WHERE 1")) {

            while (res.next()) {
                iniciarPixJar(date1, date2, res.getString(1));
                Thread.sleep(1000); // Delay de 1 segundo
            }
        } catch (InterruptedException ex) {
            logger.error("Erro: ", ex);
        } finally {
            File fileTxt = new File(FILENAME);
            if (fileTxt.delete()) {
                logger.info("{} foi deletado!", fileTxt.getName());
            }
        }
    }

    private void iniciarPixJar(String date1, String date2, String codigo) throws IOException {
        // Relative names resolve against this process's working directory, so pix.jar and
        // pixws.log must be found there.
        ProcessBuilder pb = new ProcessBuilder("java", "-jar", "pix.jar", date1, date2, codigo);
        pb.redirectOutput(ProcessBuilder.Redirect.appendTo(new File("pixws.log")));
        pb.redirectError(ProcessBuilder.Redirect.INHERIT);
        // start returns at once without waiting; an IOException here propagates and ends the
        // caller's loop.
        pb.start();

        // Only prints the equivalent command line; the append shown is done by redirectOutput, not
        // by a shell.
        System.out.println("java -jar pix.jar " + date1 + " " + date2 + " " + codigo + " >> pixws.log");

    }

    public void consultarPagamentosIndividual(String FILENAME) throws SQLException, IOException {

        String sMatricula = "";

        // Lê a matrícula do aluno do arquivo
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(FILENAME), java.nio.charset.StandardCharsets.ISO_8859_1))) {
            String linha;
            while ((linha = reader.readLine()) != null) {
                // Each line overwrites the previous one, so only the last line counts; an empty
                // file leaves the empty string, which is still passed to pix.jar as the seventh
                // argument.
                sMatricula = linha.trim(); // Mantém a última linha lida
            }
        } catch (IOException e) {
            logger.error("Erro ao ler o arquivo: {}", FILENAME, e);
            // Rethrown before the try-finally below is entered, so the file is not deleted when it
            // cannot be read.
            throw e;
        }

        // Formata datas (5 dias atrás até 1 dia à frente)
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd");
        LocalDate hoje = LocalDate.now();
        // Five days back here instead of three: for day 10 the window is day 5 through day 11.
        String dataInicial = hoje.minusDays(5).format(formatter);
        String dataFinal = hoje.plusDays(1).format(formatter);

        try (
                Connection connection = alvevio.ConexaoPropertiesHikari.getConnection(); Statement stm = connection.createStatement(); ResultSet res = stm.executeQuery("SELECT `codigo` FROM `confpix` WHERE 1")) {
            while (res.next()) {

                String codigo = res.getString(1);

                List<String> command = Arrays.asList(
                        "java", "-jar", "pix.jar",
                        dataInicial, dataFinal, codigo, sMatricula
                );

                ProcessBuilder processBuilder = new ProcessBuilder(command);
                processBuilder.redirectOutput(ProcessBuilder.Redirect.appendTo(new File("pixws.log")));
                processBuilder.redirectError(ProcessBuilder.Redirect.INHERIT);

                try {
                    processBuilder.start();
                    logger.info("Comando executado: {}", String.join(" ", command));
                } catch (IOException e) {
                    // A failed launch for one code is logged and the loop moves on to the next
                    // code.
                    logger.error("Erro ao executar comando para código {}: ", codigo, e);
                }

                Thread.sleep(1000); // Delay de 1 segundo
            }
        } catch (SQLException e) {
            logger.error("Erro ao consultar o banco de dados: ", e);
            throw e;
        } catch (InterruptedException e) {
            logger.error("Erro de interrupção: ", e);
            // Restores the interrupt flag so callers can still see the interruption after the loop
            // stops.
            Thread.currentThread().interrupt();
        } finally {
            // Exclui o arquivo original independentemente de sucesso ou erro
            File fileTxt = new File(FILENAME);
            if (fileTxt.delete()) {
                logger.info("{} foi deletado!", fileTxt.getName());
            } else {
                logger.warn("Não foi possível deletar o arquivo: {}", fileTxt.getName());
            }
        }
    }

    @Override
    public void close() {
        logger.info("Recursos liberados em PixPagamentos.");
    }
}
