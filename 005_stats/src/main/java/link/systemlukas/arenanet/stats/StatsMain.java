/*
 * Wires the stats service together, then blocks until the worker thread ends. Configuration is
 * read first, then the Hikari pool, queue, metrics and Redis bus are built, and schema migration
 * is retried before the processor and worker exist. The Redis handler only enqueues results, and
 * the worker thread drains the queue. A shutdown hook waits briefly for the queue to empty, then
 * stops the worker, bus, metrics and pool in that order.
 */
package link.systemlukas.arenanet.stats;

import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import link.systemlukas.arenanet.common.Env;
import link.systemlukas.arenanet.common.Metrics;
import link.systemlukas.arenanet.common.RedisBus;
import link.systemlukas.arenanet.protocol.Codec;
import link.systemlukas.arenanet.protocol.Messages;

/**
 * Entry point of {@code arenanet-stats}: receives match results from Redis,
 * buffers them in a bounded queue (a full buffer drops and logs instead of
 * growing without limit), processes them asynchronously via a worker and
 * confirms storage back over Redis. The database is retried with backoff.
 */
public final class StatsMain {
    private static final System.Logger LOG = System.getLogger("arenanet.stats");

    private StatsMain() {
    }

    public static void main(String[] args) throws Exception {
        // Formats java.util.logging output as date, time, level, logger name, message and any
        // throwable on one line.
        System.setProperty("java.util.logging.SimpleFormatter.format",
                "%1$tF %1$tT %4$s %3$s: %5$s%6$s%n");
        StatsConfig config;
        try {
            config = StatsConfig.from(Env.system());
        } catch (IllegalStateException e) {
            LOG.log(System.Logger.Level.ERROR, "invalid configuration: {0}", e.getMessage());
            // Exit status 2 marks bad configuration; the return only satisfies definite assignment
            // of config.
            System.exit(2);
            return;
        }

        HikariConfig hc = new HikariConfig();
        hc.setPoolName("arenanet-stats");
        hc.setJdbcUrl(config.dbUrl());
        hc.setUsername(config.dbUser());
        hc.setPassword(config.dbPassword());
        hc.setMaximumPoolSize(config.dbPoolSize());
        // One idle connection is kept, and a 5000 ms connection timeout bounds how long each
        // database call waits for a connection.
        hc.setMinimumIdle(1);
        hc.setConnectionTimeout(5000);
        // Poolstart darf nicht an einer nicht erreichbaren Datenbank scheitern.
        hc.setInitializationFailTimeout(-1);
        HikariDataSource dataSource = new HikariDataSource(hc);

        ResultQueue queue = new ResultQueue(config.queueCapacity());
        Metrics metrics = new Metrics();
        // The queue depth gauge reads queue::size each time it is sampled.
        StatsMetrics statsMetrics = new StatsMetrics(metrics, queue::size);

        RedisBus bus = new RedisBus(config.redisUrl(), "stats");
        metrics.gauge("arenanet_redis_connected",
                "1 if the pub/sub subscription is up",
                () -> bus.connected() ? 1.0 : 0.0);
        metrics.gauge("arenanet_redis_malformed_total",
                "Malformed frames dropped",
                () -> (double) bus.malformedCount());
        // A port of zero or below leaves the metrics endpoint off.
        if (config.metricsPort() > 0) {
            metrics.serve(config.metricsPort());
        }

        // Schema before anything else - retried like all database work.
        migrateWithRetry(dataSource, config);

        // Built only after migrateWithRetry returns, so results are processed only against a
        // migrated schema.
        ResultProcessor processor = new ResultProcessor(new JdbcStatsRepository(dataSource),
                new ResultValidator(System::currentTimeMillis));
        ResultWorker worker = new ResultWorker(queue, processor, new RedisResultSink(bus),
                statsMetrics, new Backoff(config.retryMinMs(), config.retryMaxMs()));

        bus.on(Messages.MatchResult.class, result -> {
            // Results without a match id are counted as rejected and never reach the queue.
            if (result.matchId() == null) {
                // No id to confirm against.
                statsMetrics.rejected("bad_match_id");
                return;
            }
            // When offer reports FULL, the result is counted as dropped and logged in full; it is
            // not queued again.
            if (queue.offer(result) == ResultQueue.Offer.FULL) {
                statsMetrics.dropped();
                // Log the dropped result in full.
                LOG.log(System.Logger.Level.ERROR, "result buffer full, dropped match {0}: {1}",
                        result.matchId(), Codec.toJson(result));
            }
        });

        Thread workerThread = new Thread(worker, "arenanet-stats-worker");
        workerThread.start();
        bus.start();
        LOG.log(System.Logger.Level.INFO, "stats service started (queue capacity {0})", config.queueCapacity());

        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            LOG.log(System.Logger.Level.INFO, "shutting down, {0} result(s) still queued",
                    queue.size());
            // Kurz auf den Leerlauf der Queue warten, dann abbrechen.
            long deadline = System.currentTimeMillis() + 5_000;
            // Polls every 100 ms for up to 5 s; a worker that is backing off for 30 s on a down
            // database leaves its results queued when the wait ends.
            while (queue.size() > 0 && System.currentTimeMillis() < deadline) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    break;
                }
            }
            // close only clears the running flag; the interrupt wakes the worker from await or
            // sleep, where InterruptedException ends run.
            worker.close();
            workerThread.interrupt();
            bus.close();
            metrics.stop();
            // The pool closes last, after the worker has been told to stop and the bus that feeds
            // the queue is closed.
            dataSource.close();
        }, "arenanet-stats-shutdown"));

        // Keeps the main thread alive until the worker's run returns, which happens after the
        // shutdown hook interrupts it.
        workerThread.join();
    }

    /**
     * Uses its own Backoff with the configured bounds to pick each wait. A non-retryable
     * StatsException exits with status 3, and an interrupt during the sleep propagates out of
     * main.
     */
    private static void migrateWithRetry(HikariDataSource dataSource, StatsConfig config)
            throws InterruptedException {
        Backoff backoff = new Backoff(config.retryMinMs(), config.retryMaxMs());
        Migrator migrator = new Migrator(dataSource);
        while (true) {
            try {
                int applied = migrator.migrate();
                LOG.log(System.Logger.Level.INFO, "database schema is up to date ({0} migration(s) applied now)", applied);
                return;
            } catch (StatsException e) {
                if (!e.retryable()) {
                    LOG.log(System.Logger.Level.ERROR, "migration failed permanently: {0}", e.getMessage());
                    System.exit(3);
                }
                long wait = backoff.failure();
                LOG.log(System.Logger.Level.WARNING, "database not ready ({0}), retrying in {1} ms",
                        e.getMessage(), wait);
                Thread.sleep(wait);
            }
        }
    }
}
