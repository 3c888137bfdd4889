/*
 * Starts the application: configures Logback, runs database migrations, opens a remote-execution
 * server on a port taken from the contract number, then either runs as a long-lived service (no
 * arguments) or runs one sync command (one to three arguments). In service mode, settings read
 * from the monitmen and computex tables are held in one-element arrays that the scheduled lambdas
 * read at run time. The scheduler_config table decides which periodic jobs get registered. Two
 * bounded pools process .sql and .ws files found on disk, each claimed by renaming before it is
 * submitted. A shutdown hook closes the websocket, the AtualizadorDeHorarios and the three
 * executors, in that order.
 */
package alvevio;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.joran.JoranConfigurator;
import ch.qos.logback.core.status.Status;
import ch.qos.logback.core.status.StatusManager;
import ch.qos.logback.core.util.StatusPrinter2;

import gestorpush.FirebaseNotificationSender;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import kedusftp.KeduSftp;

import org.quartz.SchedulerException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import remoteExecutor.Server;

import sendgrid.EnviarEmail;

import util.CryptoUtil;
import util.SenhaGestor;

public class Main {
	private static final Logger logger = LoggerFactory.getLogger(Main.class);
	/**
	 * Shared by main, the once-a-minute reconnect task and the shutdown hook, so all three act on
	 * the same connection.
	 */
	private static WebSocketClient webSocketClient;
	/**
	 * Fixed thread count for each of the two file-processing pools.
	 */
	private static final int SYNC_WORKERS = 3;
	/**
	 * Queue bound for each pool; the polling tasks read the free slots first, so files beyond this
	 * limit stay on disk instead of being queued.
	 */
	private static final int SYNC_QUEUE_CAPACITY = 500;

	public static void main(String[] args) throws IOException {
		// Configura o Logback antes de qualquer outra coisa
		LoggingConfiguration.configureLogging();
		logger.info("Iniciando Aplicação");
		// Prints Logback's internal status only when it holds errors or warnings.
		LoggerContext lc = (LoggerContext) LoggerFactory.getILoggerFactory();
		new StatusPrinter2().printInCaseOfErrorsOrWarnings(lc);
		// Runs before any query below, so the tables read at startup already match the current
		// schema.
		FlywayMigration.migrateDatabase();
		webSocketClient = new WebSocketClient();
		// Published through the holder so other classes reach this same instance.
		WebSocketClientHolder.setInstance(webSocketClient);
	    // Only the first computex row is used; with no row no server is started, and any failure
	    // is logged while startup continues.
	    try (Connection connection = ConexaoPropertiesHikari.getConnection();
	            PreparedStatement selectComputexStmt = connection.prepareStatement("SELECT numero_contrato FROM `computex` WHERE 1");
	            ResultSet rsComputex = selectComputexStmt.executeQuery()) {
	           if (rsComputex.next()) {
	               int contrato =  rsComputex.getInt("numero_contrato");
	               // Example: contract 123 gives port 50000 + 123 = 50123.
	               int porta = 50000 + contrato;
	               Server mainServer = new Server(porta);
	               mainServer.start();
		           logger.info("Aplicação principal rodando...");
	           }
	       } catch (Exception e) {
	    	  logger.error("Erro ao iniciar o MainServer: " + e.getMessage());
	       }
	    try {
	    	logger.info("Verificando Data Limite");
	    	// Any exception from the limit check is logged and startup goes on.
	    	SenhaGestor.verificarLimite();
	    } catch (Exception e) {
	    	logger.error("Erro ao verificar Data Limite: " + e.getMessage());
	    }
		try {
			// The result is only logged; nothing below branches on it.
			boolean ONLINE = consegueConectar("http://www.google.com.br");
			LocalDateTime dataHoraAgora = LocalDateTime.now();
			SincronizaThread sincronizar = new SincronizaThread();
			// This one SincronizaThread instance is reused by the command-line branches and by
			// every pool task submitted in enfileirarArquivosSync.
			sincronizar.run("", "-version", "", "");
						
			logger.info("OnLine: {} {}", ONLINE, dataHoraAgora);
			// Passed to the file lister; the SQL counter starts at 0 and is forced to 1 after the
			// first poll, while the WS counter starts at 1.
			AtomicInteger contadorSQL = new AtomicInteger(0);
			AtomicInteger contadorWS = new AtomicInteger(1);
			switch (args.length) {
			case 0: {
				// One-element arrays let the lambdas below capture effectively final references
				// while the values are filled in later; they stay null or 0 if the query fails or
				// a table is empty.
				String[] PASTA_LEITURA = { null };
				String[] URL_INTERNO = { null };
				String[] URL_EXTERNO = { null };
				String[] URL_LOCAL = { null };
				String[] SOCKET_INTERNO = { null };
				String[] SOCKET_EXTERNO = { null };
				String[] CAMINHO_BITMAPS = { null };
				int[] numeroContrato = { 0 }; // Manter a variável para uso no shutdown hook
				
				// Both tables are read over one connection; a failure is logged and leaves the
				// defaults in place, and the jobs then check for null before using them.
				try (Connection connection = ConexaoPropertiesHikari.getConnection();
						PreparedStatement selectMonitMenStmt = connection.prepareStatement(
								"SELECT pasta_leitura, url_interno, url_externo, url_local, socket_interno, socket_externo, caminho_bitmaps FROM `monitmen` WHERE 1");
						ResultSet rsMonitMen = selectMonitMenStmt.executeQuery();
						PreparedStatement selectComputexStmt = connection
								.prepareStatement("SELECT numero_contrato FROM `computex` WHERE 1");
						ResultSet rsComputex = selectComputexStmt.executeQuery()) {

					// Only the first row of each table is read.
					if (rsComputex.next()) {
						numeroContrato[0] = rsComputex.getInt("numero_contrato");
						ContextoGlobal.setgContrato(numeroContrato[0]);
						logger.info("numero_contrato: " + rsComputex.getInt("numero_contrato"));
					}

					if (rsMonitMen.next()) {
						PASTA_LEITURA[0] = rsMonitMen.getString("pasta_leitura");
						ContextoGlobal.setgMonitmen_pasta_leitura(PASTA_LEITURA[0]);
						logger.info("pasta_leitura: " + rsMonitMen.getString("pasta_leitura"));
						URL_INTERNO[0] = rsMonitMen.getString("url_interno");
						ContextoGlobal.setgMonitmen_url_interno(URL_INTERNO[0]);
						logger.info("url_interno: " + rsMonitMen.getString("url_interno"));
						URL_EXTERNO[0] = rsMonitMen.getString("url_externo");
						ContextoGlobal.setgMonitmen_url_externo(URL_EXTERNO[0]);
						logger.info("url_externo: " + rsMonitMen.getString("url_externo"));
						URL_LOCAL[0] = rsMonitMen.getString("url_local");
						ContextoGlobal.setgMonitmen_url_local(URL_LOCAL[0]);
						logger.info("url_local: " + rsMonitMen.getString("url_local"));
						SOCKET_INTERNO[0] = rsMonitMen.getString("socket_interno");
						ContextoGlobal.setgMonitmen_socket_interno(SOCKET_INTERNO[0]);
						logger.info("socket_interno: " + rsMonitMen.getString("socket_interno"));
						SOCKET_EXTERNO[0] = rsMonitMen.getString("socket_externo");
						ContextoGlobal.setgMonitmen_socket_externo(SOCKET_EXTERNO[0]);
						logger.info("socket_externo: " + rsMonitMen.getString("socket_externo"));
						CAMINHO_BITMAPS[0] = rsMonitMen.getString("caminho_bitmaps");
						ContextoGlobal.setgMonitmen_caminho_bitmaps(CAMINHO_BITMAPS[0]);
						logger.info("caminho_bitmaps: " + rsMonitMen.getString("caminho_bitmaps"));

					}

				} catch (Exception e) {
					logger.error("Erro durante a consulta rsMonitMen: ", e);
				}

				logger.info("OnLine:");

				ListarArquivos listar = new ListarArquivos();

				// Example: a working directory of C:\App\Programs becomes C:/App/Data/sql/; every
				// occurrence of Programs is replaced.
				String path = System.getProperty("user.dir").replace("\\", "/").replace("Programs", "Data/sql/");
				// Fixed-size pool whose queue holds at most SYNC_QUEUE_CAPACITY tasks; a submit
				// beyond that throws RejectedExecutionException, which enfileirarArquivosSync
				// catches.
				var executorSql = new ThreadPoolExecutor(SYNC_WORKERS, SYNC_WORKERS, 0L, TimeUnit.MILLISECONDS,
						new LinkedBlockingQueue<>(SYNC_QUEUE_CAPACITY));
				var executorWs = new ThreadPoolExecutor(SYNC_WORKERS, SYNC_WORKERS, 0L, TimeUnit.MILLISECONDS,
						new LinkedBlockingQueue<>(SYNC_QUEUE_CAPACITY));
				// Twelve threads shared by every periodic job below.
				var scheduler = Executors.newScheduledThreadPool(12);
				// If the query fails the map is empty, so no periodic job is scheduled; a missing
				// or false key disables its job.
				Map<String, Boolean> schedulerConfig = carregarSchedulerConfig();

				// Holder array so the shutdown hook, registered before the instance exists, still
				// sees it once created.
				AtualizadorDeHorarios[] atualizadorHolder = new AtualizadorDeHorarios[1];

				if (Boolean.TRUE.equals(schedulerConfig.get("WEBSOCKET"))) {
				// Every minute, reconnects only when the client reports it is not connected; the
				// broad catch keeps a thrown exception from cancelling later runs.
				scheduler.scheduleWithFixedDelay(() -> {
				    try {
				        if (SOCKET_INTERNO[0] == null || SOCKET_EXTERNO[0] == null || numeroContrato[0] == 0) {
				            logger.error("Faltando parâmetros necessários para iniciar o WebSocket. SOCKET_INTERNO: {}, SOCKET_EXTERNO: {}, numeroContrato: {}",
				                SOCKET_INTERNO[0], SOCKET_EXTERNO[0], numeroContrato[0]);
				            return;
				        }

				     if (!webSocketClient.isConectado()) {
				            webSocketClient.iniciarWebSocket(numeroContrato[0], SOCKET_INTERNO[0], SOCKET_EXTERNO[0]);
				     }
				    } catch (Exception e) {
				        logger.error("Erro ao verificar ou iniciar o WebSocketClient: ", e);
				    }
				}, 0, 1, TimeUnit.MINUTES);
				}

				// Notifies the server first, then stops the time updater, then drains the
				// executors, each step in its own try so one failure does not skip the rest.
				Runtime.getRuntime().addShutdownHook(new Thread(() -> {
					try {
						logger.info("Aplicação está sendo encerrada. Notificando o servidor...");
						webSocketClient.fecharWebSocket(numeroContrato[0]);
					} catch (Exception e) {
						logger.error("Erro ao notificar o servidor no encerramento: ", e);
					}

					try {
						if (atualizadorHolder[0] != null) {
							atualizadorHolder[0].shutdown();
						}
					} catch (Exception e) {
						logger.error("Erro ao encerrar AtualizadorDeHorarios no shutdown: ", e);
					}

					encerrarExecutor(executorSql, "executorSql");
					encerrarExecutor(executorWs, "executorWs");
					encerrarExecutor(scheduler, "scheduler");
				}));

			
				if (Boolean.TRUE.equals(schedulerConfig.get("ENVIAR_EMAIL"))) {
				EnviarEmail enviarEmail = new EnviarEmail();
				// Runs every five minutes; URL_LOCAL may still be null if monitmen had no row.
				scheduler.scheduleWithFixedDelay(() -> {
					try {
						enviarEmail.enviar(URL_LOCAL[0]);
					} catch (Exception e) {
						logger.error("Erro ao enviar e-mail: ", e);
					}
				}, 0, 5, TimeUnit.MINUTES);
				}

				if (Boolean.TRUE.equals(schedulerConfig.get("KEDU_SFTP"))) {
				KeduSftp kedu = new KeduSftp();
				// Downloads every two hours, starting immediately.
				scheduler.scheduleWithFixedDelay(() -> {
					try {
						kedu.downloadFiles();
					} catch (Exception e) {
						logger.error("Erro ao verificar kedu_sftp: ", e);
					}
				}, 0, 2, TimeUnit.HOURS);
				}

				if (Boolean.TRUE.equals(schedulerConfig.get("FIREBASE"))) {
				FirebaseNotificationSender sender = new FirebaseNotificationSender();
				// Runs every minute with both URLs, either of which may be null.
				scheduler.scheduleWithFixedDelay(() -> {
					try {
						sender.enviarNotificacoes(URL_INTERNO[0], URL_EXTERNO[0]);
					} catch (Exception e) {
						logger.error("Erro ao enviar notificações Firebase: ", e);
					}
				}, 0, 1, TimeUnit.MINUTES);
				}

				if (Boolean.TRUE.equals(schedulerConfig.get("PROCESSAR_SQL"))) {
				// Polls every second; it checks free queue slots first and passes that count to
				// the lister so no more files are claimed than the queue can take.
				scheduler.scheduleWithFixedDelay(() -> {
					try {
						int capacidade = executorSql.getQueue().remainingCapacity();
						if (capacidade <= 0) {
							logger.debug("Fila SQL cheia ({}); arquivos permanecem no disco.", SYNC_QUEUE_CAPACITY);
							return;
						}
						File[] listFiles = listar.RetornaListaFilesTerminaLivres(path, ".sql", contadorSQL,
								capacidade);
						// After the first poll the SQL counter is held at no less than 1.
						if (contadorSQL.get() == 0) {
							contadorSQL.set(1);
						}
						enfileirarArquivosSync(listFiles, ".sql", executorSql, sincronizar);
					} catch (IOException e) {
						logger.error("Erro no processamento: ", e);
					}
				}, 0, 1, TimeUnit.SECONDS);
				}

				if (Boolean.TRUE.equals(schedulerConfig.get("PROCESSAR_WS"))) {
				// Same polling as the SQL job but for .ws files on its own pool, so a backlog in
				// one kind does not block the other.
				scheduler.scheduleWithFixedDelay(() -> {
					try {
						int capacidade = executorWs.getQueue().remainingCapacity();
						if (capacidade <= 0) {
							logger.debug("Fila WS cheia ({}); arquivos permanecem no disco.", SYNC_QUEUE_CAPACITY);
							return;
						}
						File[] listFiles = listar.RetornaListaFilesTerminaLivres(path, ".ws", contadorWS,
								capacidade);
						enfileirarArquivosSync(listFiles, ".ws", executorWs, sincronizar);
					} catch (IOException e) {
						logger.error("Erro no processamento: ", e);
					}
				}, 0, 1, TimeUnit.SECONDS);
				}

				if (Boolean.TRUE.equals(schedulerConfig.get("ATUALIZAR_HORARIOS"))) {
				// If construction fails main returns here, so the jobs below (PIX, overdue
				// instalments, gestor sync) are never scheduled, while those already registered
				// keep running.
				try {
					atualizadorHolder[0] = new AtualizadorDeHorarios();
				} catch (SchedulerException e1) {
					logger.error("Erro ao inicializar o AtualizadorDeHorarios: ", e1);
					return;
				}

				scheduler.scheduleWithFixedDelay(() -> {
				  try {
				        // Skips the run until URL_LOCAL is known.
				        if (URL_LOCAL[0] == null) {
				            logger.error("Faltando parâmetros necessários para iniciar o AtualizadorDeHorarios. URL_LOCAL: {}", URL_LOCAL[0]);
				            return;
				        }
				    atualizadorHolder[0].atualizarHorarios(URL_LOCAL[0]);
				  } catch (Exception e) {
				    logger.error("Erro ao atualizar horários: ", e);
				  }
				}, 0, 1, TimeUnit.MINUTES);
				}
				if (Boolean.TRUE.equals(schedulerConfig.get("VERIFICAR_PIX"))) {
				// Hourly; the two checks sit in separate try blocks so a failure in the first does
				// not skip the second, and each object is closed after every run.
				scheduler.scheduleWithFixedDelay(() -> {
					try (var consultar = new PixPagamentos()) { consultar.consultarPagamentos(); }
					catch (Exception e) { logger.error("Erro durante a operação de excluir consultarPixPagamentos: ", e); }
					try (var verificarPixCobranca = new VerificarPixCobranca()) { verificarPixCobranca.enviar(URL_LOCAL[0]); }
					catch (Exception e) { logger.error("Erro durante a operação de excluir VerificarPixCobranca: ", e); }
				}, 0, 60, TimeUnit.MINUTES);
				}

				if (Boolean.TRUE.equals(schedulerConfig.get("NOTIFICAR_PARCELAS_VENCIDAS"))) {
				LocalTime horarioParcelas = LocalTime.of(12, 0);
				// Seconds until noon today, moved to tomorrow when already past; example: at
				// 14:30:00 it is 43200 - 52200 = -9000, plus 86400 gives 77400 s.
				long delayParcelasSeg = horarioParcelas.toSecondOfDay() - LocalTime.now().toSecondOfDay();
				if (delayParcelasSeg < 0) delayParcelasSeg += TimeUnit.DAYS.toSeconds(1);
				logger.info("Agendando NotificacaoParcelasVencidas contrato={} às 12:00 (delay inicial {}s)",
				  numeroContrato[0], delayParcelasSeg);
				long periodoDiaSeg = TimeUnit.DAYS.toSeconds(1);
				// Fixed rate of one day measured in seconds, so later runs follow the first run's
				// timing rather than the wall clock.
				scheduler.scheduleAtFixedRate(() -> {
				  try {
				    logger.info("Executando NotificacaoParcelasVencidas (piloto)");
				    new NotificacaoParcelasVencidas().processar(3, "PMR");
				  } catch (Exception e) {
				    logger.error("Erro em NotificacaoParcelasVencidas: ", e);
				  }
				}, delayParcelasSeg, periodoDiaSeg, TimeUnit.SECONDS);
				}

				if (Boolean.TRUE.equals(schedulerConfig.get("SINCRONIZAR_GESTOR"))) {
				// Every five seconds a fresh instance runs one query pass and is closed.
				scheduler.scheduleWithFixedDelay(() -> {
					try (var sincronizarGestorFromSql = new SincronizarGestorFromSql()) {
						sincronizarGestorFromSql.consultar();
					} catch (Exception e) {
						logger.error("Erro sincronizacao gestor sql", e);
					}
				}, 0, 5, TimeUnit.SECONDS);
				}
			}
				break;
			case 1: { // execucao 1 parametro
				logger.info("Comando: {}", args[0]);
				// The single argument is passed as the command with no path.
				sincronizar.run("", args[0], "", "");
			}
				break;
			case 2: { // execucao 2 parametros
				logger.info("Comando: {}", args[0]);
				logger.info("Caminho: {}", args[1]);
				// executaQuery takes args[1] as its path, crypto passes args[1] to
				// CryptoUtil.gerar, and any other command treats args[1] as a file.
				if (args[0].equals("executaQuery")) {
					sincronizar.run(args[1], args[0], "", "");
				} else if (args[0].equals("crypto")) {
					try { CryptoUtil.gerar(args[1]); }
					catch (Exception e) { logger.error("Erro durante a operação de salvar crypto: ", e); }
				} else {
					File file = new File(args[1]);
					if (file.exists()) {
						// The file is claimed by renaming before processing; example: a.sql
						// becomes a.sql_1234, with a suffix from 0 to 49999; a missing file does
						// nothing.
						int int_random = ThreadLocalRandom.current().nextInt(50000);
						File fileRename = new File(file.getPath().replace(".sql", ".sql_" + int_random));
						file.renameTo(fileRename);
						sincronizar.run(fileRename.getPath(), args[0], "", "");
					}
				}
			}
				break;
			case 3: { // execucao 3 parametros
				logger.info("Comando: {}", args[0]);
				logger.info("Caminho: {}", args[1]);
				// The third argument is forwarded as the third parameter of run.
				sincronizar.run(args[1], args[0], args[2], "");
			}
				break;
			default:
				logger.warn("Número incorreto de argumentos.");
				break;
			}
			logger.info("Data e Hora: {}", LocalDateTime.now());
		} catch (IOException | UncheckedIOException | SQLException | NullPointerException e) {
			logger.error("Erro na aplicação: ", e);
		}
	}

	/**
	 * Returns true once a connection opens; nothing is read from it, and any syntax or I/O failure
	 * is logged and gives false.
	 */
	public static boolean consegueConectar(String address) {
		try {
			// Converter a string para URI
			URI uri = new URI(address);

			// Converter URI para URL
			URL url = uri.toURL();
			URLConnection connection = url.openConnection();
			connection.connect();
			return true;
		} catch (URISyntaxException e) {
			logger.error("URI inválido: " + address, e);
			return false;
		} catch (IOException e) {
			logger.error("Erro ao conectar ao endereço: " + address, e);
			return false;
		}
	}

	/**
	 * Holds the startup logging setup; main calls its static method before logging anything and
	 * ignores the returned flag.
	 */
	public class LoggingConfiguration {
	    private static final Logger logger = LoggerFactory.getLogger(LoggingConfiguration.class);

	    private static boolean configureLogging() {
	        File logbackConfigFile = new File("logback.xml");

	        // The configuration is replaced only when logback.xml exists in the working directory;
	        // otherwise the default setup stays active.
	        if (logbackConfigFile.exists() && logbackConfigFile.isFile()) {
	            LoggerContext context = (LoggerContext) LoggerFactory.getILoggerFactory();
	            // Clears the current appenders and loggers so the file's settings are not merged
	            // with the defaults.
	            context.reset();

	            JoranConfigurator configurator = new JoranConfigurator();
	            configurator.setContext(context);

	            try {
	                configurator.doConfigure(logbackConfigFile);
	                logger.info("Configuração do Logback carregada de " + logbackConfigFile.getAbsolutePath());

	                // Opcional: exibir erros de configuração do Logback
	                StatusManager statusManager = context.getStatusManager();
	                // Reports the errors and warnings Logback recorded while parsing, since
	                // doConfigure can finish without throwing on them.
	                for (Status status : statusManager.getCopyOfStatusList()) {
	                    if (status.getLevel() == Status.ERROR) {
	                        logger.error("Erro no Logback: {}", status.getMessage(), status.getThrowable());
	                    } else if (status.getLevel() == Status.WARN) {
	                        logger.warn("Aviso no Logback: {}", status.getMessage());
	                    }
	                }

	                return true;
	            } catch (Exception e) {
	                logger.error("Erro ao carregar configuração do Logback", e);
	                return false;
	            }
	        } else {
	            logger.warn("Arquivo de configuração (logback.xml) não encontrado no diretório atual. Usando configuração padrão.");
	            return false;
	        }
	    }
	}

	/**
	 * Maps each scheduler_config name to its active flag; a repeated name keeps the last row read,
	 * and on an SQL error the rows read so far are returned.
	 */
	private static Map<String, Boolean> carregarSchedulerConfig() {
		Map<String, Boolean> config = new HashMap<>();
		String sql = """
				SELECT nome, ativo
				FROM scheduler_config
				""";
		try (Connection connection = ConexaoPropertiesHikari.getConnection();
				PreparedStatement stmt = connection.prepareStatement(sql);
				ResultSet rs = stmt.executeQuery()) {
			while (rs.next()) {
				config.put(rs.getString("nome"), rs.getBoolean("ativo"));
			}
		} catch (SQLException e) {
			logger.error("Erro ao carregar configurações do scheduler", e);
		}
		return config;
	}

	/**
	 * Claims each file by renaming it with a random suffix, then submits a task that runs the sync
	 * with the new path and a command taken from the file name.
	 */
	private static void enfileirarArquivosSync(File[] listFiles, String extensao, ThreadPoolExecutor executor,
			SincronizaThread sincronizar) {
		// Nothing to do when the lister returns null or no files.
		if (listFiles == null || listFiles.length == 0) {
			return;
		}
		for (File f : listFiles) {
			int int_random = ThreadLocalRandom.current().nextInt(50000);
			// Example: 123_abc.sql becomes 123_abc.sql_4821; the suffix keeps the next poll from
			// listing the same file again.
			File fileRename = new File(f.getPath().replace(extensao, extensao + "_" + int_random));
			String sName = f.getName().replace(extensao, "");
			// A failed rename means the file is not claimed, so it is skipped and left in place.
			if (!f.renameTo(fileRename)) {
				logger.warn("Não foi possível renomear para processamento: {}", f.getPath());
				continue;
			}
			// Example: from 123_abc.sql the command becomes 123, the text before the first
			// underscore; without an underscore the whole base name is kept.
			int index = sName.indexOf('_');
			if (index != -1) {
				sName = sName.substring(0, index);
			}
			String fileName = fileRename.getPath();
			String name = sName;
			try {
				// The submitted lambda captures copies of the path and command, so each task keeps
				// its own file.
				executor.submit(() -> {
					try {
						sincronizar.run(fileName, name, "", "");
					} catch (IOException | SQLException e) {
						logger.error("Erro ao sincronizar {}: ", extensao, e);
					}
				});
			} catch (RejectedExecutionException e) {
				// The file is already renamed at this point, so it stays on disk under its new
				// name.
				logger.error("Fila {} recusou tarefa já reservada: {}", extensao, fileName, e);
			}
		}
	}

	/**
	 * Asks the executor to finish its queued work, waits up to 30 seconds, then interrupts what is
	 * left; an executor that is null or already shut down is ignored.
	 */
	private static void encerrarExecutor(ExecutorService executor, String nome) {
		if (executor == null || executor.isShutdown()) {
			return;
		}
		try {
			logger.info("Encerrando {}...", nome);
			executor.shutdown();
			if (!executor.awaitTermination(30, TimeUnit.SECONDS)) {
				executor.shutdownNow();
				logger.warn("{} forçado com shutdownNow.", nome);
			}
		} catch (InterruptedException e) {
			executor.shutdownNow();
			// Restores the interrupt flag so the calling thread still sees the interruption.
			Thread.currentThread().interrupt();
			logger.error("Interrompido ao encerrar {}", nome, e);
		} catch (Exception e) {
			logger.error("Erro ao encerrar {}: ", nome, e);
		}
	}

}
