/*
 * Keeps one WebSocket connection for a contract number, trying the internal address first and the
 * external one second, and turns incoming JSON commands into local actions. iniciarWebSocket opens
 * the link through conectarWebSocket. Its listener starts a 60-second ping on open and, on close
 * or error, hands off to reconnectWebSocket, which retries both addresses on a single-thread
 * scheduler with growing delays. Text frames are joined and passed to processarMensagemWebSocket,
 * which keeps only messages whose codigo matches the contract and dispatches them in
 * executarComando. fecharWebSocket sets encerrado, which start, retry and heartbeat setup all
 * check, then stops both schedulers.
 */
package alvevio;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import alvevio.http.HttpClientFactory;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import service.ThreeByFourService;

public class WebSocketClient {

    private static final Logger logger = LoggerFactory.getLogger(WebSocketClient.class);

    /**
     * Written by the connecting thread, the listener and the closing call, hence volatile; null
     * means no open connection.
     */
    private volatile WebSocket webSocket;
    /**
     * Completed on the first successful open; a CompletableFuture completes only once, so later
     * reconnects leave it unchanged.
     */
    private final CompletableFuture<Void> conectandoFuture = new CompletableFuture<>();
    private final ObjectMapper objectMapper = new ObjectMapper();
    private final ThreeByFourService threeByFourService = new ThreeByFourService();
    /**
     * A single thread, so reconnect attempts, each blocking in join while connecting, run one
     * after another.
     */
    private final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);

    /**
     * Separate from the reconnect scheduler, so pings keep their pace while a reconnect attempt is
     * blocked.
     */
    private final ScheduledExecutorService heartbeatScheduler = Executors.newScheduledThreadPool(1);
    private ScheduledFuture<?> heartbeatTask;

    /**
     * Set only in fecharWebSocket and never cleared, so once closed this instance cannot connect
     * again.
     */
    private volatile boolean encerrado = false;
    private final Object envio = new Object();
    // The addresses of the last iniciarWebSocket call, which a reconnect tries.
    private volatile String socketInterno, socketExterno;

    SincronizaThread sincronizar = new SincronizaThread();

    /**
     * Returns quietly when closed, already connected or given two blank addresses. A single blank
     * or null address is still tried and simply fails inside conectarWebSocket, so the other one
     * gets its turn.
     */
    public synchronized void iniciarWebSocket(int numeroContrato, String socket_interno, String socket_externo) {

        if (encerrado) {
            logger.warn("WebSocketClient já foi encerrado. Não é possível iniciar nova conexão.");
            return;
        }

        if (isConectado()) {
            logger.info("Conexão WebSocket já está ativa. Nenhuma ação necessária.");
            return;
        }

        if ((socket_interno == null || socket_interno.isBlank()) &&
            (socket_externo == null || socket_externo.isBlank())) {
            logger.error("Nenhuma URI válida fornecida para conexão WebSocket. Interno:{} Externo:{}",
                    socket_interno, socket_externo);
            return;
        }

        socketInterno = socket_interno;
        socketExterno = socket_externo;

        try {
            // Contracts below 100 are zero-padded to three digits: 7 gives "alvevio007", and 150
            // gives "alvevio150".
            String clientId = formatarClienteId(numeroContrato);

            HttpClient client = HttpClientFactory.getHttpClient();

            // conectarWebSocket blocks until the handshake finishes or fails, so the fallback
            // below runs only after the internal attempt is over.
            boolean conectado = conectarWebSocket(client, socket_interno, clientId, numeroContrato);

            if (!conectado) {
                logger.warn("Falha ao conectar com o socket interno. Tentando com o socket externo...");
                conectado = conectarWebSocket(client, socket_externo, clientId, numeroContrato);

                // Retries are scheduled only from the listener's onClose and onError, so this path
                // ends with the logged error.
                if (!conectado) {
                    logger.error("Falha ao conectar com ambos os sockets: interno e externo.");
                }
            }

        } catch (Exception e) {
            logger.error("Erro ao inicializar o cliente WebSocket: {}", e.getMessage(), e);
        }
    }

    /**
     * Tenta conectar a uma URI especificada.
     */
    private boolean conectarWebSocket(HttpClient client, String socketURI, String clientId, int numeroContrato) {
        // The client id is appended to the address with no separator. The call waits for the
        // handshake with join and then sends a greeting. Any failure on the way, including a
        // malformed address, is caught and returns false. On success the new socket replaces
        // webSocket.
        try {
            this.webSocket = client.newWebSocketBuilder()
                    .buildAsync(URI.create(socketURI + clientId), new WebSocket.Listener() {

                        // A long message may arrive in parts. They are joined until the last one.
                        private final StringBuilder partes = new StringBuilder();

                        @Override
                        public void onOpen(WebSocket webSocket) {
                            logger.info("Cliente {} - WebSocket estabelecido com o servidor.", socketURI + clientId);
                            iniciarHeartbeat();
                            // The default onOpen requests the first message; without that request
                            // no text would be delivered.
                            WebSocket.Listener.super.onOpen(webSocket);
                            conectandoFuture.complete(null);
                        }

                        @Override
                        public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
                            partes.append(data);
                            if (last) {
                                // Processing runs on the listener thread before the next message
                                // is requested below, so a long command delays later messages.
                                processarMensagemWebSocket(partes.toString(), numeroContrato);
                                partes.setLength(0);
                            }
                            // The default onText requests one more message, which keeps delivery
                            // going.
                            return WebSocket.Listener.super.onText(webSocket, data, last);
                        }

                        @Override
                        public CompletionStage<?> onClose(WebSocket webSocket, int statusCode, String reason) {
                            logger.info("Conexão WebSocket fechada (clienteId: {}). Código: {}, Motivo: {}",
                                    clientId, statusCode, reason);
                            pararHeartbeat();
                            // Clearing the field makes isConectado false, so the scheduled
                            // reconnect proceeds instead of returning early.
                            WebSocketClient.this.webSocket = null;
                            if (!encerrado) {
                                // Reconnect tries both addresses, the internal one first.
                                reconnectWebSocket(numeroContrato, socketInterno, socketExterno, 1); // Define tentativa inicial como 1
                            }
                            return WebSocket.Listener.super.onClose(webSocket, statusCode, reason);
                        }

                        @Override
                        public void onError(WebSocket webSocket, Throwable error) {
                            logger.error("Erro na conexão WebSocket (clienteId: {}): {}", clientId, error.getMessage(), error);
                            pararHeartbeat();
                            WebSocketClient.this.webSocket = null;
                            if (!encerrado) {
                                reconnectWebSocket(numeroContrato, socketInterno, socketExterno, 1); // Define tentativa inicial como 1
                            }
                        }
                    }).join();

            // The greeting uses the contract number unpadded, unlike clientId: contract 7 sends
            // alvevio7.
            String mensagemJson = criarMensagemJson("alvevio" + numeroContrato, "Aplicação conectada ao WebSocket!");
            webSocket.sendText(mensagemJson, true);
            return true;

        } catch (Exception e) {
            logger.warn("Falha ao tentar conectar ao WebSocket em {}: {}", socketURI, e.getMessage());
            return false;
        }
    }

    private void iniciarHeartbeat() {
        // Scheduling on a shut-down executor would throw RejectedExecutionException, hence this
        // check.
        if (encerrado || heartbeatScheduler.isShutdown()) {
            return;
        }
        // Cancels any previous ping task first, so repeated opens keep only one.
        pararHeartbeat();

        heartbeatTask = heartbeatScheduler.scheduleAtFixedRate(() -> {
            try {
                if (webSocket != null && isConectado()) {
                    webSocket.sendText("ping", true);
                }
            } catch (Exception e) {
                logger.error("Erro ao enviar heartbeat ping: {}", e.getMessage());
            }
        }, 60, 60, TimeUnit.SECONDS);
    }

    private void pararHeartbeat() {
        if (heartbeatTask != null && !heartbeatTask.isCancelled()) {
            // Passing true interrupts the task if a ping is being sent at that moment.
            heartbeatTask.cancel(true);
        }
        heartbeatTask = null;
    }

    /**
     * Schedules one attempt after a delay. An attempt that fails on both addresses schedules the
     * next with tentativa + 1, so the chain runs until a connection opens or the client is closed.
     */
    private void reconnectWebSocket(int numeroContrato, String socket_interno, String socket_externo, int tentativa) {
        if (encerrado || scheduler.isShutdown()) {
            logger.info("Reconexão cancelada: WebSocketClient encerrado.");
            return;
        }

        logger.info("Tentando reconectar WebSocket... (Tentativa {})", tentativa);
        // The delay in ms is 5000·2^tentativa, capped at 60000, for tries up to 10, and one hour
        // after that. Try 1 waits 10000, try 2 20000 and try 3 40000; try 4 would be 80000 and is
        // capped to 60000. From try 11 on, each try waits 3600000. At try 10, 5000·1024 still fits
        // an int.
        int intervalo = tentativa <= 10 ? Math.min(5000 * (int) Math.pow(2, tentativa), 60000) : 3600000;

        scheduler.schedule(() -> {
            // Rechecked once the delay ends, because the client may have been closed or connected
            // again in the meantime.
            if (encerrado || isConectado()) return;

            try {
                HttpClient client = HttpClientFactory.getHttpClient();
                String clientId = formatarClienteId(numeroContrato);

                if (conectarWebSocket(client, socket_interno, clientId, numeroContrato)) {
                    logger.info("Reconexão com o socket interno bem-sucedida.");
                    return;
                }

                logger.warn("Falha ao reconectar com o socket interno. Tentando com o socket externo...");
                if (conectarWebSocket(client, socket_externo, clientId, numeroContrato)) {
                    logger.info("Reconexão com o socket externo bem-sucedida.");
                    return;
                }

                // Runs on the scheduler thread and only queues the next attempt, so the call stack
                // does not grow with each try.
                reconnectWebSocket(numeroContrato, socket_interno, socket_externo, tentativa + 1);

            } catch (Exception e) {
                // An exception reaching this point, outside conectarWebSocket's own catch, ends
                // the chain with no further attempt.
                logger.error("Erro ao tentar reconectar WebSocket: {}", e.getMessage(), e);
            }
        }, intervalo, TimeUnit.MILLISECONDS);
    }

    private void processarMensagemWebSocket(String data, int numeroContrato) {
        try {
            if (data == null || data.isBlank()) return;

            String mensagem = data.trim();

            if ("pong".equalsIgnoreCase(mensagem) || "ping".equalsIgnoreCase(mensagem)) {
                logger.debug("Heartbeat recebido: {}", mensagem);
                return;
            }

            // A JSON array passes this check but has no codigo field, so it is dropped below.
            if (!mensagem.startsWith("{") && !mensagem.startsWith("[")) {
                logger.warn("Mensagem ignorada (não é JSON): {}", mensagem);
                return;
            }

            JsonNode jsonNode = objectMapper.readTree(mensagem);

            // asInt also parses a numeric string, so "42" matches contract 42.
            if (jsonNode.has("codigo") && jsonNode.get("codigo").asInt() == numeroContrato) {
                // A missing comando or mensagem makes get return null and this line throws. The
                // catch below logs it and no command runs.
                String comando = jsonNode.get("comando").asText();
                String msg = jsonNode.get("mensagem").asText();

                logger.info("Comando recebido: {}", comando);
                logger.info("Mensagem recebida: {}", msg);

                executarComando(comando, msg);
            }

        } catch (Exception e) {
            logger.error("Erro ao processar mensagem JSON: {}", data, e);
        }
    }

    private void executarComando(String comando, String mensagem) {
        try {
            // The three sync commands run on the listener thread and pass only their name. 3x4
            // goes to the common ForkJoin pool with the message text.
            switch (comando) {

                case "atualizarAgendamento":
                    sincronizar.run("", "atualizarAgendamento", "", "");
                    break;

                case "enviarNotes":
                    sincronizar.run("", "enviarNotes", "", "");
                    break;

                case "enviarEmail":
                    sincronizar.run("", "enviarEmail", "", "");
                    break;

                case "3x4":
                    CompletableFuture.runAsync(() -> {
                        try {
                            threeByFourService.processar(mensagem);
                        } catch (Exception e1) {
                            logger.error("Erro ao processar imagem 3x4", e1);
                        }
                    });
                    break;

                default:
                    logger.warn("Comando desconhecido: {}", comando);
                    break;
            }
        } catch (Exception e) {
            logger.error("Erro ao executar comando {}: {}", comando, e);
        }
    }

    public boolean isConectado() {
        // Both directions must be open; a half-closed socket counts as disconnected.
        return webSocket != null && !webSocket.isOutputClosed() && !webSocket.isInputClosed();
    }

    public synchronized void fecharWebSocket(int numeroContrato) {
        // Set before anything else, so no listener callback after this point starts a reconnect.
        encerrado = true;
        pararHeartbeat();

        if (isConectado()) {
            notificarSaida(numeroContrato);
            try {
                // abort closes both directions at once, without a close handshake.
                webSocket.abort();
                logger.info("Conexão WebSocket encerrada com sucesso para contrato {}.", numeroContrato);
            } catch (Exception e) {
                logger.error("Erro ao encerrar a conexão WebSocket para contrato {}: {}", numeroContrato, e.getMessage(), e);
            }
        } else {
            logger.warn("Nenhuma conexão ativa para encerrar. Contrato: {}", numeroContrato);
        }
        webSocket = null;
        encerrarSchedulers();
    }

    private void encerrarSchedulers() {
        try {
            if (!scheduler.isShutdown()) {
                // shutdownNow drops a queued reconnect attempt and interrupts one in progress.
                scheduler.shutdownNow();
            }
        } catch (Exception e) {
            logger.error("Erro ao encerrar scheduler de reconexão: {}", e.getMessage(), e);
        }
        try {
            if (!heartbeatScheduler.isShutdown()) {
                heartbeatScheduler.shutdownNow();
            }
        } catch (Exception e) {
            logger.error("Erro ao encerrar scheduler de heartbeat: {}", e.getMessage(), e);
        }
        logger.info("Schedulers do WebSocketClient encerrados.");
    }

    public void notificarSaida(int numeroContrato) {
        if (webSocket != null && !webSocket.isOutputClosed()) {
            String mensagemJson = criarMensagemJson("alvevio" + numeroContrato, "Aplicação desconectando do WebSocket!");
            webSocket.sendText(mensagemJson, true);
            logger.info("Notificação de saída enviada ao servidor para contrato {}.", numeroContrato);
        }
    }

    private String formatarClienteId(int numeroContrato) {
        return numeroContrato >= 100 ? "alvevio" + numeroContrato : String.format("alvevio%03d", numeroContrato);
    }

    private String criarMensagemJson(String aplicacao, String mensagem) {
        try {
            // Map.of rejects null values; that exception is caught below too, so it also yields
            // {}. The field order is not fixed, because Map.of has no defined iteration order.
            return objectMapper.writeValueAsString(Map.of("aplicacao", aplicacao, "mensagem", mensagem));
        } catch (Exception e) {
            logger.error("Erro ao criar mensagem JSON: {}", e.getMessage(), e);
            return "{}";
        }
    }

    public void enviarMensagem(String mensagemJson) {
        // Without a connection the text is logged as unsent and dropped. join makes the caller
        // wait until the send completes or fails.
        if (webSocket != null && isConectado()) {
            // One send at a time, each awaited: Java's WebSocket takes one outstanding text.
            synchronized (envio) {
                try {
                    webSocket.sendText(mensagemJson, true).join();
                    logger.info("Mensagem enviada pelo WebSocket: {}", mensagemJson);
                } catch (Exception e) {
                    logger.error("Erro ao enviar mensagem pelo WebSocket: {}", e.getMessage(), e);
                }
            }
        } else {
            logger.warn("WebSocket não está conectado. Mensagem não enviada.");
        }
    }
}
