/*
 * Hands out JDBC connections to a per-contract MySQL database. One Hikari pool per contract is
 * kept in a shared concurrent map, with the time of its last request in a second map.
 * getConnection checks the contract number, makes room when the cache is full, creates the pool
 * through computeIfAbsent if needed, stamps the access time and borrows a connection. A daemon
 * thread runs idle eviction every five minutes, and a shutdown hook closes every pool. Settings
 * come from alvevio.properties, read once when the class loads.
 */
package alvevio;

import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.LoggerFactory;

import util.CryptoUtil;

/**
 * Keeps one Hikari pool per contract number. Each pool points at database "escola" plus the
 * contract number on the host from alvevio.properties. A pool is created on first use and closed
 * after 15 minutes idle, when 25 pools are cached, or at JVM shutdown.
 */
public class ConexaoMultiTenancy {

    private static final org.slf4j.Logger logger = LoggerFactory.getLogger(ConexaoMultiTenancy.class);

    /**
     * Per pool: at most five connections, none kept open while idle, an idle connection closed
     * after 60 s, any connection replaced after 10 min, and a borrower waits up to 30 s.
     */
    private static final int MAXIMUM_POOL_SIZE = 5;
    private static final int MINIMUM_IDLE = 0;
    private static final long CONNECTION_IDLE_TIMEOUT_MS = 60_000L;
    private static final long CONNECTION_MAX_LIFETIME_MS = 600_000L;
    private static final long CONNECTION_TIMEOUT_MS = 30_000L;
    /**
     * 15 * 60_000 = 900_000 ms. With the five-minute check, a pool can stay open up to about 20
     * minutes after its last use.
     */
    private static final long DATASOURCE_IDLE_EVICT_MS = 15 * 60_000L;
    private static final int MAX_CACHED_DATASOURCES = 25;

    /** DataSources por contrato (apenas contratos ativos). */
    private static final Map<String, HikariDataSource> dataSourceMap = new ConcurrentHashMap<>();

    /** Último acesso por contrato para eviction por TTL. */
    private static final Map<String, Long> lastAccessMap = new ConcurrentHashMap<>();

    /** Propriedades carregadas só uma vez do arquivo local. */
    private static Properties baseProperties;

    static {
        // Runs before the scheduler block below because static initialisers execute in textual
        // order. logger is declared earlier, so it is ready if loading fails. If the file cannot
        // be opened, baseProperties stays null and every later pool creation fails.
        loadBaseProperties();
    }

    private static final ScheduledExecutorService evictionScheduler =
            Executors.newSingleThreadScheduledExecutor(r -> {
                Thread t = new Thread(r, "multi-tenancy-pool-evictor");
                t.setDaemon(true);
                return t;
            });

    static {
        // First run after five minutes, then five minutes after each run finishes.
        evictionScheduler.scheduleWithFixedDelay(
                ConexaoMultiTenancy::evictIdleDataSources,
                5,
                5,
                TimeUnit.MINUTES);
        // On normal JVM exit, closes all pools before stopping the evictor.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            closeAllConnections();
            evictionScheduler.shutdownNow();
        }, "multi-tenancy-shutdown"));
    }

    private static void loadBaseProperties() {
        try (InputStream input = new FileInputStream("alvevio.properties")) {
            baseProperties = new Properties();
            baseProperties.load(input);
            logger.info("Base properties carregadas com sucesso.");
        } catch (IOException e) {
            logger.error("Erro ao carregar propriedades base: ", e);
        }
    }

    public static Connection getConnection(String contractNumber) throws SQLException {
        if (contractNumber == null || contractNumber.isBlank()) {
            throw new SQLException("Número de contrato inválido para MultiTenancy.");
        }

        // Called before computeIfAbsent so a slot is freed before a new pool is added. For a
        // contract already cached it does nothing.
        ensureCapacityForNewPool(contractNumber);

        final HikariDataSource dataSource;
        try {
            // If createDataSource throws, computeIfAbsent records no mapping, so the next call for
            // that contract tries again. The failure reaches the caller as an SQLException.
            dataSource = dataSourceMap.computeIfAbsent(contractNumber, ConexaoMultiTenancy::createDataSource);
        } catch (RuntimeException e) {
            throw new SQLException("Não foi possível inicializar o DataSource para o contrato: " + contractNumber, e);
        }

        // The access time is stamped before borrowing, so a contract counts as used even if
        // borrowing then times out after 30 s.
        lastAccessMap.put(contractNumber, System.currentTimeMillis());
        return dataSource.getConnection();
    }

    private static void ensureCapacityForNewPool(String contractNumber) {
        if (dataSourceMap.containsKey(contractNumber)) {
            return;
        }
        if (dataSourceMap.size() < MAX_CACHED_DATASOURCES) {
            return;
        }
        // Scans lastAccessMap for the smallest timestamp. For example, with contracts stamped
        // 1000, 500 and 800, the one at 500 is closed, leaving room so the cache stays at 25 once
        // the new pool is added.
        String oldest = null;
        long oldestAccess = Long.MAX_VALUE;
        for (Map.Entry<String, Long> entry : lastAccessMap.entrySet()) {
            if (entry.getValue() < oldestAccess) {
                oldestAccess = entry.getValue();
                oldest = entry.getKey();
            }
        }
        if (oldest != null) {
            closeDataSource(oldest);
            logger.warn("Limite de {} pools atingido. Removido pool ocioso do contrato {}.", MAX_CACHED_DATASOURCES, oldest);
        }
    }

    private static HikariDataSource createDataSource(String contractNumber) {
        try {
            if (baseProperties == null) {
                throw new IllegalStateException("Propriedades base não carregadas.");
            }

            String host = baseProperties.getProperty("host");
            String user = baseProperties.getProperty("user");
            String key = baseProperties.getProperty("key");

            // The key property is decrypted with CryptoUtil only when present and non-blank.
            // Otherwise it goes to Hikari as read.
            if (key != null && !key.isBlank()) {
                key = CryptoUtil.decrypt(key);
            }

            // Contract "123" gives database escola123 and a URL ending in /escola123. host is used
            // verbatim from the properties, so it may carry a port.
            String dbName = "escola" + contractNumber;
            String url = "jdbc:mysql://" + host + "/" + dbName;

            HikariConfig config = new HikariConfig();
            config.setDriverClassName("com.mysql.cj.jdbc.Driver");
            config.setJdbcUrl(url);
            config.setUsername(user);
            config.setPassword(key);

            config.setMaximumPoolSize(MAXIMUM_POOL_SIZE);
            config.setMinimumIdle(MINIMUM_IDLE);
            config.setIdleTimeout(CONNECTION_IDLE_TIMEOUT_MS);
            config.setMaxLifetime(CONNECTION_MAX_LIFETIME_MS);
            config.setConnectionTimeout(CONNECTION_TIMEOUT_MS);
            // Hikari runs SELECT 1 to check a connection. The pool name includes the contract so
            // pools can be told apart in logs.
            config.setConnectionTestQuery("SELECT 1");
            config.setPoolName("HikariPool-MT-" + contractNumber);

            logger.info("DataSource criado para contrato: {} (maxPool={}, minIdle={})",
                    contractNumber, MAXIMUM_POOL_SIZE, MINIMUM_IDLE);

            return new HikariDataSource(config);
        } catch (Exception e) {
            logger.error("Erro ao criar DataSource para contrato: {}", contractNumber, e);
            throw new IllegalStateException("Falha ao criar DataSource para " + contractNumber, e);
        }
    }

    static void evictIdleDataSources() {
        long now = System.currentTimeMillis();
        // lastAccessMap is a ConcurrentHashMap, whose iterator tolerates closeDataSource removing
        // entries during the loop without ConcurrentModificationException.
        Iterator<Map.Entry<String, Long>> it = lastAccessMap.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, Long> entry = it.next();
            if (now - entry.getValue() >= DATASOURCE_IDLE_EVICT_MS) {
                String contract = entry.getKey();
                closeDataSource(contract);
                logger.info("DataSource ocioso removido do cache: contrato {}", contract);
            }
        }
    }

    public static void closeDataSource(String contractNumber) {
        // The pool leaves both maps before it is closed, so a later getConnection for the same
        // contract builds a new pool rather than reusing the closing one.
        HikariDataSource ds = dataSourceMap.remove(contractNumber);
        lastAccessMap.remove(contractNumber);
        if (ds != null) {
            try {
                // Close errors are only logged at warn level; the entries are already gone either
                // way.
                ds.close();
            } catch (Exception e) {
                logger.warn("Erro ao fechar DataSource do contrato {}: {}", contractNumber, e.getMessage());
            }
        }
    }

    public static void closeAllConnections() {
        // Keys are copied to an array first, then each pool is closed. The final clears drop any
        // access stamps left without a pool.
        for (String contract : dataSourceMap.keySet().toArray(new String[0])) {
            closeDataSource(contract);
        }
        dataSourceMap.clear();
        lastAccessMap.clear();
        logger.info("Todas as conexões multi-tenancy encerradas.");
    }

    private String extractContractNumber(String filename) {
        // Captura os 4 dígitos após o último '_' seguido de 4 dígitos no nome.
        Pattern pattern = Pattern.compile(".*_([0-9]{4})");
        Matcher matcher = pattern.matcher(filename);

        if (matcher.find()) {
            String number = matcher.group(1);

            if (number.startsWith("0")) {
                return number.substring(1);
            }

            return number;
        }

        return null; // Retorna null se não encontrar
    }

}
