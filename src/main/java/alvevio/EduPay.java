/*
 * Copies payment records from the JSON log column of edupaylog into the edupay table and writes a
 * semicolon-separated extract of them to ../Data/edupay.ret. One connection reads the log rows in
 * id order while a second one looks up each payment's id_edupay in edupay: an absent id is
 * inserted with all fields, and a present one gets only id_unico and student_profile_legacy_id
 * updated. Values come from MySQL's -> operator as JSON text, so strings arrive in double quotes
 * that are stripped before each row is reshaped. The FILENAME argument is never read, only deleted
 * at the end.
 */
package alvevio;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class EduPay {

    private final static org.slf4j.Logger logger = org.slf4j.LoggerFactory.getLogger(EduPay.class);  // Cria um logger
    private String amount_cents;
    private String paid_at;
    private String matricula;
    private String idUnico;
    private String due_date;
    private String release_day;
    private int id_edupay;
    private String bill_id;
    private String bill_title;
    private String student_profile_id;
    private String student_profile_name;
    private int student_profile_legacy_id;

    public void getDadosEduPay(String FILENAME) throws IOException {
        int novos = 0;
        int atualizados = 0;
        // Any previous extract is removed first, so the file holds only this run's lines.
        File fArqEx = new File("../Data/edupay.ret");
        if (fArqEx.exists()) {
            fArqEx.delete();
        }
        // Each -> extracts one JSON path; a JSON string comes back with its quotes and a JSON null
        // comes back as the text null, which is why later steps strip quotes and test for "null".
        String cmdSelectLog = "SELECT "
                + "log->'$.data.attributes.amount_cents' AS amount_cents, "
                + "log->'$.data.attributes.paid_at' AS paid_at, "
                + "log->'$.data.attributes.student_profile.data.attributes.legacy_id' AS matricula, "
                + "log->'$.data.attributes.recurrent_bill.data.attributes.legacy_id' AS idUnico,"
                + "log->'$.data.attributes.recurrent_bill.data.attributes.due_date' AS due_date, "
                + "log->'$.data.attributes.recurrent_bill.data.attributes.release_day' AS release_day,"
                + "log->'$.data.attributes.id' AS id_edupay,"
                + "log->'$.data.attributes.recurrent_bill.data.id' AS bill_id,"
                + "log->'$.data.attributes.recurrent_bill.data.attributes.title' AS bill_title,"
                + "log->'$.data.attributes.student_profile.data.id' AS student_profile_id, "
                + "log->'$.data.attributes.student_profile.data.attributes.name' AS student_profile_name "
                + "FROM edupaylog "
                + "ORDER BY id";
        // Resources close in reverse order, so the result set and statements go before their
        // connections, and the writer is flushed and closed even when an exception ends the loop.
        try (Connection connTex = ConexaoMySQLComputex.getConnection();
                Connection connection = ConexaoPropertiesHikari.getConnection();
                Statement stmTex = connTex.createStatement();
                Statement stm = connection.createStatement();
                FileWriter fwArq = new FileWriter(fArqEx);
                ResultSet resTex = stmTex.executeQuery(cmdSelectLog)) {
            while (resTex.next()) {
                try {
                    amount_cents = resTex.getString(1);
                    // Inserts a decimal point before the last two digits of the cents value, e.g.
                    // "1050" becomes "10.50". A value of one digit gets a leading zero first, so
                    // "5" becomes ".05", as "50" becomes ".50".
                    if (amount_cents.length() < 2) {
                        amount_cents = "0" + amount_cents;
                    }
                    int position = amount_cents.length() - 2;
                    // Divida a string em duas partes e insira o ponto na posição calculada
                    amount_cents = amount_cents.substring(0, position) + "." + amount_cents.substring(position);
                    // Keeps the first ten characters of the payment timestamp; an empty or "null"
                    // value is left as is, and "null" is later bound as SQL NULL.
                    paid_at = resTex.getString(2).replace("\"", "");
                    if (!paid_at.equalsIgnoreCase("") && !paid_at.equals("null")) {
                        paid_at = paid_at.substring(0, 10);
                    }
                    matricula = resTex.getString(3).replace("\"", "");
                    idUnico = resTex.getString(4).replace("\"", "");
                    due_date = resTex.getString(5).replace("\"", "");
                    String[] data = due_date.split("/");
                    // Splits on "/" and reverses the three parts, so a value a/b/c becomes c-b-a;
                    // fewer than three parts, including "null", throws
                    // ArrayIndexOutOfBoundsException and the whole row is skipped, with no file
                    // line and no database write.
                    due_date = data[2] + "-" + data[1] + "-" + data[0];
                    release_day = resTex.getString(6).replace("\"", "");
                    data = release_day.split("/");
                    release_day = data[2] + "-" + data[1] + "-" + data[0];
                    id_edupay = resTex.getInt(7);
                    bill_id = resTex.getString(8).replace("\"", "");
                    bill_title = resTex.getString(9).replace("\"", "");
                    student_profile_id = resTex.getString(10).replace("\"", "");
                    student_profile_name = resTex.getString(11).replace("\"", "");
                    // An empty or "null" matricula gives legacy id 0; any other non-numeric text
                    // throws NumberFormatException and skips the row.
                    if (!matricula.equalsIgnoreCase("") && !matricula.equals("null")) {
                        student_profile_legacy_id = Integer.parseInt(matricula);
                    } else {
                        student_profile_legacy_id = 0;
                    }
                    // Encoding the text back to ISO-8859-1 bytes and decoding those bytes as UTF-8
                    // turns UTF-8 text that was read as Latin-1 characters back into the intended
                    // characters.
                    byte[] utf8Bytes = bill_title.getBytes("ISO-8859-1");
                    bill_title = new String(utf8Bytes, "UTF-8");
                    utf8Bytes = student_profile_name.getBytes("ISO-8859-1");
                    student_profile_name = new String(utf8Bytes, "UTF-8");
                } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
                    logger.error("Erro durante a operação: ", exception);
                    continue;
                }
                if (!"null".equals(idUnico)) {
                    // Writes id;paid_at;amount with a comma as the decimal separator and CRLF line
                    // ends, e.g. 10.50 is written as 10,50; a row whose idUnico is "null" gets no
                    // line but still reaches the database.
                    fwArq.write(idUnico + ";" + paid_at + ";" + amount_cents.replace(".", ",") + "\r\n");
                }
                // The lookup only decides between insert and update; id_edupay is an int, so the
                // concatenation yields a plain numeric literal.
                String cmd = "SELECT id FROM edupay WHERE id_edupay=" + id_edupay;
                try (ResultSet res = stm.executeQuery(cmd)) {
                    if (!res.next()) {
                        String queryInsert = "INSERT INTO `edupay`(`id_unico`, `id_edupay`, "
                                + "`data_vencimento`, `data_pagamento`, `valor_pago`, "
                                + "`bill_id`, `bill_title`, `student_profile_id`, "
                                + "`student_profile_name`, `student_profile_legacy_id`) "
                                + "VALUES (?,?,?,?,?,?,?,?,?,?)";
                        try (PreparedStatement pstmt = connection.prepareStatement(queryInsert)) {
                            pstmt.setString(1, idUnico);
                            pstmt.setInt(2, id_edupay);
                            if (due_date.equals("null")) {
                                pstmt.setNull(3, java.sql.Types.DATE);
                            } else {
                                pstmt.setString(3, due_date);
                            }
                            if (paid_at.equals("null")) {
                                pstmt.setNull(4, java.sql.Types.DATE);
                            } else {
                                pstmt.setString(4, paid_at);
                            }
                            pstmt.setString(5, amount_cents);
                            pstmt.setString(6, bill_id);
                            pstmt.setString(7, bill_title);
                            pstmt.setString(8, student_profile_id);
                            pstmt.setString(9, student_profile_name);
                            pstmt.setInt(10, student_profile_legacy_id);
                            pstmt.execute();
                            novos++;
                        }
                    } else {
                        // Log rows are read in id order, so when several share an id_edupay, the
                        // first inserts the row and each later one overwrites these two columns,
                        // leaving the last one's values.
                        String queryUpdate = "UPDATE edupay SET id_unico=?, student_profile_legacy_id=? WHERE id_edupay=?";
                        try (PreparedStatement updateStmt = connection.prepareStatement(queryUpdate)) {
                            updateStmt.setString(1, idUnico);
                            updateStmt.setInt(2, student_profile_legacy_id);
                            updateStmt.setInt(3, id_edupay);
                            updateStmt.executeUpdate();
                            atualizados++;
                        }
                    }
                }
            }
            logger.info("{} Registro(s) cadastrado(s)", novos);
            logger.info("{} Registro(s) atualizado(s)", atualizados);
        } catch (NumberFormatException | SQLException ex) {
            // A SQLException or NumberFormatException outside the per-row catch ends the whole
            // loop; the counts are then not logged, but the writer still closes with the lines
            // written so far.
            logger.error("Erro: ", ex);
        }
        // Runs whatever happened above, so FILENAME is deleted even after a database error.
        File fileTxt = new File(FILENAME);
        /* Teste para apagar o arquivo txt */
        if (fileTxt.delete()) {
            logger.info("{} foi deletado!", fileTxt.getName());
        }

    }
}
