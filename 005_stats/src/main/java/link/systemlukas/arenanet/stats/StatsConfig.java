/*
 * Holds the stats service settings taken from the environment, and the compact constructor rejects
 * out-of-range pool, queue and retry values, so every instance has passed these checks.
 */
package link.systemlukas.arenanet.stats;

import link.systemlukas.arenanet.common.Env;

public record StatsConfig(String redisUrl, String dbUrl, String dbUser, String dbPassword, int dbPoolSize,
                          int queueCapacity, int metricsPort, long retryMinMs, long retryMaxMs) {
    public StatsConfig {
        // IllegalStateException is the type StatsMain catches before exiting with status 2.
        if (dbPoolSize < 1 || dbPoolSize > 32) {
            throw new IllegalStateException("ARENANET_DB_POOL must be between 1 and 32");
        }
        if (queueCapacity < 1) {
            throw new IllegalStateException("ARENANET_STATS_QUEUE_CAPACITY must be at least 1");
        }
        // Both retry bounds are checked together: min 0 fails, min 500 with max 200 fails, and the
        // defaults of 1000 and 30000 pass.
        if (retryMinMs < 1 || retryMaxMs < retryMinMs) {
            throw new IllegalStateException("retry delays must satisfy 1 <= min <= max");
        }
    }

    public static StatsConfig from(Env env) {
        return new StatsConfig(
                env.require("ARENANET_REDIS_URL"),
                env.get("ARENANET_DB_URL", "jdbc:mariadb://arenanet-mariadb:3306/arenanet"),
                env.get("ARENANET_DB_USER", "arenanet"),
                env.require("ARENANET_DB_PASSWORD"),
                env.getInt("ARENANET_DB_POOL", 4),
                env.getInt("ARENANET_STATS_QUEUE_CAPACITY", 10_000),
                env.getInt("ARENANET_METRICS_PORT", 9100),
                env.getInt("ARENANET_STATS_RETRY_MIN_MS", 1_000),
                env.getInt("ARENANET_STATS_RETRY_MAX_MS", 30_000));
    }
}
