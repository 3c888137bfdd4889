package alvevio;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.slf4j.LoggerFactory;

/**
 * Fluxo: arquivo → parse → insert via InsertNotif.
 * Formato da linha: matricula},{tipoUser},{msgRec},{data_agendamento},{quantidade},{link},{tipoNotif},{recadoRecnum}
 * Os quatro primeiros campos são obrigatórios; os demais são opcionais e, quando
 * ausentes, vazios ou "null", assumem o valor padrão.
 *
 * <br>
 *
 * <strong>tipoUser</strong> aceita uma ou mais das letras <code>A</code>, <code>P</code>,
 * <code>M</code>, <code>R</code> e <code>C</code>, combinadas em <strong>uma</strong> linha do payload:
 * <code>APMRC</code>, <code>PM</code>, etc.
 * O insert ocorre uma vez por cada letra válida distinta informada. Cada notificação
 * continua vinculada à matrícula informada na linha.
 *
 * <br>
 *
 * <strong>tipoUser ausente, vazio ou inválido</strong> → erro de parsing; a linha
 * <strong>não</strong> gera insert (contabilizada como erro no resumo do processamento).
 */

public class CriarNotificacao implements AutoCloseable {

    private static final Pattern SEPARADOR_CAMPOS = Pattern.compile("\\Q},{\\E");
    private static final org.slf4j.Logger logger = LoggerFactory.getLogger(CriarNotificacao.class);

    /** Combinações como APMRC são aceitas; uma linha do payload pode disparar vários inserts. */
    private static final String TIPOS_VALIDOS = "APMRC";
    /**
     * Fields that are absent, blank or "null" fall back to these defaults: quantidade 1, tipoNotif
     * "0", and a null link and recadoRecnum.
     */
    private static final Integer DEFAULT_QUANTIDADE = 1;
    private static final String DEFAULT_LINK = null;
    private static final String DEFAULT_TIPO_NOTIF = "0";
    private static final Integer DEFAULT_RECADO_RECNUM = null;

    private final InsertNotif insertNotif;

    public CriarNotificacao() {
        this.insertNotif = new InsertNotif();
    }

    /**
     * Inserts one notification per distinct tipoUser letter on each line, all over a single
     * connection. An IOException is rethrown and other exceptions are logged. In both cases the
     * file stays for a new attempt; the finally block logs the counters.
     */
    public void processar(String FILENAME) throws IOException {
        logger.info("Iniciando CriarNotificacao arquivo={}", FILENAME);
        int processados = 0;
        int inseridos = 0;
        int semToken = 0;
        int erros = 0;
        boolean falhou = false;

        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(new FileInputStream(FILENAME), java.nio.charset.StandardCharsets.ISO_8859_1));
             Connection connection = ConexaoPropertiesHikari.getConnection()) {

            String linha;
            while ((linha = reader.readLine()) != null) {
                // Blank lines are skipped without touching any counter.
                if (linha.trim().isEmpty()) {
                    continue;
                }
                Integer matricula;
                List<String> tiposUser;
                String mensagem;
                String dataAgendamento;
                Integer quantidade = DEFAULT_QUANTIDADE;
                String link = DEFAULT_LINK;
                String tipoNotif = DEFAULT_TIPO_NOTIF;
                Integer recadoRecnum = DEFAULT_RECADO_RECNUM;
                try {
                    String[] campos = SEPARADOR_CAMPOS.split(linha, -1);
                    // Three fields, such as "10},{A},{oi", count as one error and produce no
                    // insert.
                    if (campos.length < 4) {
                        throw new ArrayIndexOutOfBoundsException(
                                "Esperados ao menos 4 campos: matricula},{tipoUser},{mensagem},{data_agendamento");
                    }
                    int i = 0;
                    matricula = Integer.parseInt(campos[i++].trim());
                    tiposUser = parseTiposUser(campos[i++]);
                    mensagem = campos[i++];
                    // data_agendamento must be present as a field, but its value may be blank or
                    // "null", which becomes null.
                    dataAgendamento = normalizarOpcional(campos[i++]);
                    if (campos.length > i) {
                        // A non-numeric quantidade throws NumberFormatException, which is an
                        // IllegalArgumentException. The whole line then counts as an error.
                        quantidade = parseIntegerOuDefault(campos[i++], DEFAULT_QUANTIDADE);
                    }
                    if (campos.length > i) {
                        link = normalizarOpcional(campos[i++]);
                    }
                    if (campos.length > i) {
                        String tn = normalizarOpcional(campos[i++]);
                        tipoNotif = (tn != null) ? tn : DEFAULT_TIPO_NOTIF;
                    }
                    if (campos.length > i) {
                        recadoRecnum = parseIntegerOuDefault(campos[i++], DEFAULT_RECADO_RECNUM);
                    }
                } catch (ArrayIndexOutOfBoundsException | IllegalArgumentException e) {
                    erros++;
                    logger.error("Erro ao processar linha: {} - {}", linha, e.toString());
                    continue;
                }

                // processados counts lines while inseridos counts inserts. A line with "APM" adds
                // 1 to processados and up to 3 to the insert counters.
                processados++;
                for (String donoToken : tiposUser) {
                    Map<String, Object> result = insertNotif.insertNotif(
                            connection,
                            matricula,
                            quantidade,
                            link,
                            mensagem,
                            donoToken,
                            tipoNotif,
                            recadoRecnum,
                            dataAgendamento
                    );

                    Integer status = (Integer) result.get("status");
                    if (status != null && status == 200) {
                        // A 200 status with this exact message counts under semToken rather than
                        // inseridos. The comparison depends on the literal text.
                        if ("Token não cadastrado no sistema.".equals(result.get("message"))) {
                            semToken++;
                        } else {
                            inseridos++;
                        }
                    } else {
                        // A failed letter is counted and logged, and the loop continues with the
                        // remaining letters.
                        erros++;
                        logger.warn("Falha ao inserir notificação matricula={} tipoUser={}: {}",
                                matricula, donoToken, result.getOrDefault("errorLog", result.get("message")));
                    }
                }
            }
        } catch (IOException e) {
            falhou = true;
            throw e;
        } catch (Exception e) {
            falhou = true;
            logger.error("Erro ao processar CriarNotificacao", e);
        } finally {
            // Com falha no banco ou na leitura o arquivo fica, para nova tentativa
            File fileTxt = new File(FILENAME);
            if (!falhou && fileTxt.delete()) {
                logger.info("{} foi deletado!", fileTxt.getName());
            }
            logger.info(
                    "Finalizando CriarNotificacao. processados={} inseridos={} semToken={} erros={}",
                    processados, inseridos, semToken, erros
            );
        }
    }

    /**
     * Trims the value. Empty text and "null" in any case both map to null.
     */
    private static String normalizarOpcional(String valor) {
        if (valor == null) {
            return null;
        }
        String v = valor.trim();
        if (v.isEmpty() || "null".equalsIgnoreCase(v)) {
            return null;
        }
        return v;
    }

    private static Integer parseIntegerOuDefault(String valor, Integer defaultValue) {
        String v = normalizarOpcional(valor);
        if (v == null) {
            return defaultValue;
        }
        return Integer.valueOf(v);
    }

    /**
     * Parâmetro obrigatório no payload. Aceita uma ou mais letras {@value #TIPOS_VALIDOS}
     * (ordem preservada na linha, ex.: APMRC). Cada letra distinta gera uma chamada de insert.
     */
    private static List<String> parseTiposUser(String tipoUser) {
        // Letters are upper-cased with Locale.ROOT, so "apm" is accepted. Whitespace between
        // letters is ignored. Duplicates are dropped while the order of first appearance is kept,
        // so " a p a " gives [A, P].
        if (tipoUser == null || tipoUser.trim().isEmpty()) {
            throw new IllegalArgumentException("tipoUser é obrigatório (ex.: A, PM, APM, APMRC).");
        }
        Set<String> unicos = new LinkedHashSet<>();
        for (char c : tipoUser.trim().toUpperCase(Locale.ROOT).toCharArray()) {
            if (Character.isWhitespace(c)) {
                continue;
            }
            if (TIPOS_VALIDOS.indexOf(c) < 0) {
                throw new IllegalArgumentException(
                        "tipoUser inválido '" + c + "': use apenas A, P, M, R ou C (ex.: APMRC).");
            }
            unicos.add(String.valueOf(c));
        }
        // This catches input made only of Unicode spaces that trim() keeps but isWhitespace()
        // skips.
        if (unicos.isEmpty()) {
            throw new IllegalArgumentException("tipoUser é obrigatório (ex.: A, PM, APM, APMRC).");
        }
        return new ArrayList<>(unicos);
    }

    @Override
    public void close() {
        logger.info("Recursos liberados em CriarNotificacao.");
    }
}
