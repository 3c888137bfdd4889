/*
 * Writes one pending notification row into the notes table for each active device token that a
 * matricula has for a given user role. insertNotif checks the role with normalizarTipoUser, reads
 * the contract code from ContextoGlobal and calls verifyExistsToken to collect the tokens before
 * it inserts anything. Both public methods report the outcome in a map with "status" 200 or 500
 * and a "message", rather than throwing exceptions. The six-argument overload fills the remaining
 * parameters with defaults.
 */
package alvevio;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.LoggerFactory;

public class InsertNotif {
	 private static final org.slf4j.Logger logger = LoggerFactory.getLogger(InsertNotif.class);

	    /**
	     * O tipoUser corresponde à coluna dono_do_token em tokens: A = Aluno, P = Pai, M = Mãe, R = Responsável, C = Corresponsável.
	     */
	    public Map<String, Object> insertNotif(
	            Connection conn,
	            Integer matricula,
	            Integer quantidade,
	            String link,
	            String message,
	            String tipoUser,
	            String tipoNotif,
	            Integer recadoRecnum,
	            String dataAgendamento
    ) {
	        // Every path below puts at least "status" and "message" into this map; the error path
	        // also adds "errorLog".
	        Map<String, Object> resultado = new HashMap<>();

	        try {

	            // Valores padrão, se não fornecidos
	            if (dataAgendamento == null || dataAgendamento.trim().isEmpty()) {
	                // A null or blank schedule becomes the current local time as "yyyy-MM-dd
	                // HH:mm:ss". A non-blank value is passed on unchecked and bound as a string.
	                dataAgendamento = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	            }

	            if (tipoNotif == null) {
	                // In this method tipoNotif is used only by the debug log line in the insert
	                // loop.
	                tipoNotif = "0";
	            }
	            // Throws IllegalArgumentException for a null, blank or unknown role, which the
	            // catch below turns into status 500; " p " becomes "P".
	            String donoToken = normalizarTipoUser(tipoUser);

	            // Captura o código do contrato do contexto global
	            int contrato = ContextoGlobal.getgContrato();
	            // Zero or a negative contract sends the call to the 500 path before any query
	            // runs.
	            if (contrato <= 0) {
	                throw new Exception("Número do contrato inválido ou não carregado no contexto.");
	            }

	            // Verifica se a matrícula possui tokens ativos no banco para o tipo de usuário informado
	            Map<String, Object> tokenResult = verifyExistsToken(conn, matricula, donoToken);
	            // verifyExistsToken takes an int, so a null matricula throws on unboxing and ends
	            // in the 500 path. A 500 from the lookup is rethrown so its message becomes this
	            // method's errorLog.
	            if (!Integer.valueOf(200).equals(tokenResult.get("status"))) {
	                throw new Exception(String.valueOf(tokenResult.getOrDefault("message", "Erro interno ao verificar se a matrícula informada possui token cadastrado.")));
	            }

	            // Having no active token is not an error: the result is status 200 with a
	            // different message, and no row is inserted.
	            if (!Boolean.TRUE.equals(tokenResult.get("possui"))) {
	                resultado.put("status", 200);
	                resultado.put("message", "Token não cadastrado no sistema.");
	                return resultado;
	            }

	            // The list was built by verifyExistsToken as maps with the keys "token" and
	            // "sis_operacional".
	            @SuppressWarnings("unchecked")
	            List<Map<String, String>> tokens = (List<Map<String, String>>) tokenResult.get("tokens");

	            // Tabela notes, uma linha por token ativo.
	            String insertSql = "INSERT INTO notes (tipo, message, token, codigo_contrato, matricula, branco, sis_operacional, quantidade, link, recado_recnum, imagem, data_agendamento) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)";

	            // A single statement is reused for every token, with its parameters bound again
	            // each time. Each row is sent with its own executeUpdate, so rows inserted before
	            // a failure are not removed by this method.
	            try (PreparedStatement stmt = conn.prepareStatement(insertSql)) {
	                for (Map<String, String> tokenRow : tokens) {
	                    // The counter restarts at 1 for each token, so the twelve placeholders are
	                    // bound in the column order of insertSql; a new column needs a matching
	                    // position here.
	                    int i = 1;
	                    stmt.setString(i++, "NOTES");
	                    stmt.setString(i++, message);
	                    stmt.setString(i++, tokenRow.get("token"));
	                    stmt.setInt(i++, contrato);
	                    stmt.setInt(i++, matricula);
	                    // The branco column is always written as null.
	                    stmt.setString(i++, null);
	                    stmt.setString(i++, tokenRow.get("sis_operacional"));
	                    // setInt takes a primitive, so a null quantity has to go through setNull
	                    // with Types.INTEGER.
	                    if (quantidade != null) {
	                        stmt.setInt(i++, quantidade);
	                    } else {
	                        stmt.setNull(i++, Types.INTEGER);
	                    }
	                    stmt.setString(i++, link);

	                    if (recadoRecnum != null) {
	                        stmt.setInt(i++, recadoRecnum);
	                    } else {
	                        stmt.setNull(i++, Types.INTEGER);
	                    }

	                    stmt.setString(i++, null); // imagem
	                    stmt.setString(i++, dataAgendamento);

	                    // Runs the insert for this token.
	                    stmt.executeUpdate();
	                    logger.debug("Note inserida matricula={} tipoNotif={} tokenSis={}", matricula, tipoNotif,
	                            tokenRow.get("sis_operacional"));
	                }
	            }

	            resultado.put("status", 200);
	            resultado.put("message", "Registros de notificação inseridos corretamente no banco de dados");
	            return resultado;

	        } catch (Exception e) {
	            // Catches everything, including the role check and contract errors thrown above.
	            logger.error("Erro ao inserir notificações na tabela notes", e);
	            resultado.put("status", 500);
	            resultado.put("message", "Erro interno do servidor ao inserir registros de notificações no banco de dados.");
	            resultado.put("errorLog", e.getMessage());
	            return resultado;
	        }
	    }

	 // Sobrecarga que aplica os valores padrão aos demais parâmetros
	    public Map<String, Object> insertNotif(
	            Connection conn,
	            Integer matricula,
	            Integer quantidade,
	            String link,
	            String message,
	            String tipoUser
    ) {
	        // Defaults: tipoNotif "0", no recadoRecnum, and a null schedule that the full method
	        // replaces with the current time.
	        return insertNotif(conn, matricula, quantidade, link, message, tipoUser, "0", null, null);
	    }

	    /**
	     * Consulta tokens ativos para a matrícula e tipo de usuário (A/P/M/R/C).
	     */
	    public Map<String, Object> verifyExistsToken(Connection conn, int matricula, String tipoUser) {
	        Map<String, Object> resultado = new HashMap<>();
	        // This list is kept even when the lookup fails, so the error map may carry rows read
	        // before the failure.
	        List<Map<String, String>> tokens = new ArrayList<>();
	        try {
	            // An invalid role throws here and is turned into status 500 by the catch below.
	            String donoToken = normalizarTipoUser(tipoUser);
	            // Um token por linha; tokens nulos ou vazios são ignorados.
	            String queryToken = "SELECT token, sis_operacional FROM tokens WHERE matricula = ? AND dono_do_token = ? AND token_ativo = 1";

	            try (PreparedStatement stmt = conn.prepareStatement(queryToken)) {
	                stmt.setInt(1, matricula);
	                stmt.setString(2, donoToken);

	                try (ResultSet rs = stmt.executeQuery()) {
	                    while (rs.next()) {
	                        String token = rs.getString("token");
	                        if (token == null) {
	                            continue;
	                        }
	                        // Tokens are trimmed before they are stored; a null token and one that
	                        // is blank after trimming are both skipped.
	                        token = token.trim();
	                        if (token.isEmpty()) {
	                            continue;
	                        }
	                        Map<String, String> row = new HashMap<>();
	                        row.put("token", token);
	                        row.put("sis_operacional", rs.getString("sis_operacional"));
	                        tokens.add(row);
	                    }
	                }
	            }

	            resultado.put("status", 200);
	            // possui is true only when at least one usable token was kept.
	            resultado.put("possui", !tokens.isEmpty());
	            resultado.put("tokens", tokens);

	        } catch (Exception e) {
	            logger.error("Erro ao verificar token ativo da matrícula {}", matricula, e);
	            resultado.put("status", 500);
	            resultado.put("message", "Erro interno do servidor ao verificar se o aluno possui token ativo.");
	            resultado.put("errorLog", e.getMessage());
	            // On failure possui is forced to false, so insertNotif treats any lookup error
	            // through the status check rather than through this flag.
	            resultado.put("possui", false);
	            resultado.put("tokens", tokens);
	        }
	        return resultado;
	    }

	    private static String normalizarTipoUser(String tipoUser) {
	        if (tipoUser == null || tipoUser.trim().isEmpty()) {
	            throw new IllegalArgumentException("tipoUser é obrigatório (A, P, M, R ou C).");
	        }
	        // The value is trimmed and upper-cased and must be exactly one of the letters A, P, M,
	        // R or C. For example "m" gives "M", and "AP" is rejected because of its length.
	        String u = tipoUser.trim().toUpperCase();
	        if (u.length() == 1 && "APMRC".indexOf(u.charAt(0)) >= 0) {
	            return u;
	        }
	        throw new IllegalArgumentException("tipoUser inválido: use A (Aluno), P (Pai), M (Mãe), R (Responsável) ou C (Coresponsável).");
	    }
}
