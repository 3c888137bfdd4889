/*
 * Queries unpaid installments (situacao 'N') whose due date is before the database's current date,
 * grouped by enrolment and due date with their amounts summed. For each group whose overdue count
 * lands on the configured interval, it builds a Portuguese message and inserts one notification
 * per requested user type through InsertNotif, reusing the query's connection. processar validates
 * its arguments before opening anything, then streams the result set and tallies inserted,
 * no-token, skipped and failed outcomes. Those tallies are logged at the end even when an
 * exception cut the loop short.
 */
package alvevio;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Insere notificações para os vencimentos de parcelas em atraso.
 */
public class NotificacaoParcelasVencidas {

    private static final Logger logger = LoggerFactory.getLogger(NotificacaoParcelasVencidas.class);
    /**
     * Each letter of tipoUser must appear in this string, checked character by character in
     * parseTiposUser.
     */
    private static final String TIPOS_VALIDOS = "APMRC";

    /**
     * Several unpaid rows with the same matricula and due date collapse into one notification
     * carrying the summed valor_situacao.
     */
    private static final String SQL_PARCELAS_VENCIDAS =
            "SELECT matricula, data_vencimento, SUM(valor_situacao) AS valor_total "
            + "FROM eventfin "
            + "WHERE data_vencimento < CURDATE() "
            + "  AND situacao = 'N' "
            + "GROUP BY matricula, data_vencimento "
            + "ORDER BY matricula, data_vencimento";

    private final InsertNotif insertNotif = new InsertNotif();

    /**
     * @param intervaloDias a cada quantos dias de atraso gerar notificação (ex.: 7 = a cada 7 dias)
     * @param tipoUser tipos de usuário separados por letra; obrigatório (ex.: "A", "APR", "APMRC").
     * @param link link enviado na notificação; opcional (null = sem link)
     */
    public void processar(int intervaloDias, String tipoUser, String link) {
        // Zero would make the modulo below throw ArithmeticException, so it is rejected here along
        // with negatives, before any connection is opened.
        if (intervaloDias <= 0) {
            throw new IllegalArgumentException("intervaloDias deve ser maior que zero.");
        }

        List<String> tipos = parseTiposUser(tipoUser);
        logger.info("Iniciando NotificacaoParcelasVencidas intervaloDias={} tipoUser={}", intervaloDias, String.join("", tipos));

        // Captured once so every row is measured against the same day even if the run crosses
        // midnight.
        LocalDate hoje = LocalDate.now();
        int inseridos = 0;
        int ignoradosIntervalo = 0;
        int semToken = 0;
        int erros = 0;

        NumberFormat moeda = NumberFormat.getCurrencyInstance(Locale.of("pt", "BR"));
        // The formatters are local to the call because the loop reuses them for every row.
        SimpleDateFormat sdfBr = new SimpleDateFormat("dd/MM/yyyy");

        try (Connection conn = ConexaoPropertiesHikari.getConnection();
             PreparedStatement stmt = conn.prepareStatement(SQL_PARCELAS_VENCIDAS);
             ResultSet rs = stmt.executeQuery()) {

            while (rs.next()) {
                int matricula = rs.getInt("matricula");
                java.sql.Date dataVencimentoSql = rs.getDate("data_vencimento");
                BigDecimal valorTotal = rs.getBigDecimal("valor_total");

                if (dataVencimentoSql == null) {
                    continue;
                }

                LocalDate dataVencimento = dataVencimentoSql.toLocalDate();
                // Counts the due date itself as day one, e.g. due on the 1st and today the 7th
                // gives 6 + 1 = 7; with intervaloDias 7, 7 % 7 == 0 notifies and the message
                // reports 6 days late, while the 8th gives 8 % 7 == 1 and is skipped.
                long diasInclusivos = ChronoUnit.DAYS.between(dataVencimento, hoje) + 1;
                if (diasInclusivos <= 1 || diasInclusivos % intervaloDias != 0) {
                    ignoradosIntervalo++;
                    continue;
                }

                // A null sum is shown as zero currency rather than failing the row.
                String valorFmt = valorTotal != null ? moeda.format(valorTotal) : moeda.format(0);
                String vencFmt = sdfBr.format(dataVencimentoSql);

                String message = "Parcela(s) vencida(s) em " + vencFmt
                        + " no valor de " + valorFmt + "."
                        + " Há " + (diasInclusivos - 1) + " dia(s) em atraso.";

                // One insert per distinct type letter, in the order the caller wrote them.
                for (String donoToken : tipos) {
                    Map<String, Object> result = insertNotif.insertNotif(
                            conn,
                            matricula,
                            1,
                            link,
                            message,
                            donoToken,
                            "0",
                            null,
                            null
                    );

                    Integer status = (Integer) result.get("status");
                    // A missing status or anything other than 200 counts as an error, and the loop
                    // moves on to the next type.
                    if (status == null || status != 200) {
                        erros++;
                        logger.warn("Falha ao inserir notificação matricula={} tipo={} vencimento={}: {}",
                                matricula, donoToken, vencFmt, result.get("errorLog"));
                        continue;
                    }

                    // A 200 reply with exactly this message means no token was found, so it is
                    // tallied apart from real inserts; the text must match InsertNotif's reply
                    // character for character.
                    if ("Token não cadastrado no sistema.".equals(result.get("message"))) {
                        semToken++;
                    } else {
                        inseridos++;
                    }
                }
            }

        } catch (Exception e) {
            // Not rethrown: processing stops at the failing row and the summary below still logs
            // the partial counts.
            logger.error("Erro ao processar NotificacaoParcelasVencidas", e);
        }

        logger.info("Finalizando NotificacaoParcelasVencidas. inseridos={} semToken={} ignoradosIntervalo={} erros={}",
                inseridos, semToken, ignoradosIntervalo, erros);
    }

    /** Processa sem link. */
    public void processar(int intervaloDias, String tipoUser) {
        processar(intervaloDias, tipoUser, null);
    }

    /**
     * Uppercases, ignores whitespace, rejects any other letter outside TIPOS_VALIDOS and removes
     * duplicates while keeping first-seen order, e.g. "a p A" yields [A, P].
     */
    private static List<String> parseTiposUser(String tipoUser) {
        if (tipoUser == null || tipoUser.trim().isEmpty()) {
            throw new IllegalArgumentException("tipoUser é obrigatório (ex.: A, APR, APMRC).");
        }

        Set<String> unicos = new LinkedHashSet<>();
        for (char c : tipoUser.trim().toUpperCase(Locale.ROOT).toCharArray()) {
            if (Character.isWhitespace(c)) {
                continue;
            }
            if (TIPOS_VALIDOS.indexOf(c) < 0) {
                throw new IllegalArgumentException(
                        "tipoUser inválido '" + c + "': use apenas A, P, M, R ou C (ex.: APR).");
            }
            unicos.add(String.valueOf(c));
        }

        // Guards the case where every character left after trim was skipped as whitespace.
        if (unicos.isEmpty()) {
            throw new IllegalArgumentException("tipoUser é obrigatório (ex.: A, APR, APMRC).");
        }

        return new ArrayList<>(unicos);
    }
}
