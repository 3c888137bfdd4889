/*
 * Opens a new MySQL connection through DriverManager on each request to one fixed database, and
 * keeps a static status text describing the last attempt.
 */
package alvevio;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

public class ConexaoMySQLComputex {

    private static String status = "Não conectou...";
    private static final String URL = "jdbc:mysql://db.example:3306/app_db";
    private static final String USER = "db_user";
    private static final String PASSWORD = "CHANGE_ME";

    /**
     * Returns null instead of throwing when the connection fails, so callers must check the
     * result. The error goes to standard output.
     */
    public static Connection getConnection() {
        try {
            Connection connection = DriverManager.getConnection(URL, USER, PASSWORD);
            status = "STATUS--->Conectado com sucesso!";
            return connection;
        } catch (SQLException e) {
            System.out.println("Não foi possível conectar ao Banco de Dados: " + e.getMessage());
            status = "STATUS--->Erro ao conectar.";
            return null;
        }
    }

    public static String statusConnection() {
        return status;
    }

    /**
     * Closes nothing; it only changes the status text, and connections obtained earlier remain the
     * caller's to close.
     */
    public static boolean closeConnection() {
        status = "STATUS--->Conexões devem ser fechadas pelo chamador.";
        return true;
    }

    public static java.sql.Connection restartConnection() {
        return getConnection();
    }
}
