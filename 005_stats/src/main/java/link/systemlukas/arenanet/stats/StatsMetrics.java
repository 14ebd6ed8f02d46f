/*
 * Registers the stats service's counters, gauges and rating-change histogram once in the
 * constructor, and the worker and Redis handler then bump them by name. Gauges are callbacks read
 * at sampling time: the last match time and database flag live in this class, while the queue
 * depth comes from the supplied IntSupplier.
 */
package link.systemlukas.arenanet.stats;

import java.util.concurrent.atomic.AtomicLong;
import java.util.function.IntSupplier;

import link.systemlukas.arenanet.common.Metrics;

/** Metrics of the stats service, including database and queue gauges. */
public final class StatsMetrics {
    private final Metrics metrics;
    private final Metrics.Histogram eloDelta;
    private final AtomicLong lastMatchSeconds = new AtomicLong();
    /**
     * Volatile because the gauge callback may read it on a different thread from the worker that
     * writes it.
     */
    private volatile boolean dbUp;

    public StatsMetrics(Metrics metrics, IntSupplier queueDepth) {
        this.metrics = metrics;
        // Later calls fetch these counters by the same name with an empty help string.
        metrics.counter("arenanet_stats_matches_recorded_total", "Match results stored");
        metrics.counter("arenanet_stats_results_duplicate_total", "Results that were already stored");
        metrics.counter("arenanet_stats_results_dropped_total", "Results dropped because the buffer was full");
        metrics.counter("arenanet_stats_db_errors_total", "Database errors");
        metrics.counter("arenanet_stats_players_rated_total", "Player ratings updated");
        metrics.gauge("arenanet_stats_last_match_timestamp_seconds",
                "End time of the last stored match",
                () -> (double) lastMatchSeconds.get());
        metrics.gauge("arenanet_stats_queue_depth",
                "Results waiting for the database",
                () -> (double) queueDepth.getAsInt());
        metrics.gauge("arenanet_stats_db_up", "1 if the last database operation worked",
                () -> dbUp ? 1.0 : 0.0);
        eloDelta = metrics.histogram("arenanet_stats_elo_delta_abs",
                "Absolute rating change per player and match", 5, 10, 15, 20, 30, 40);
    }

    void recorded(long endedAtMillis, Iterable<Integer> deltas) {
        metrics.counter("arenanet_stats_matches_recorded_total", "").add(1);
        // Keeps the newest end time in seconds even when results arrive out of order: endedAt 5000
        // ms after a stored 9 s still leaves 9.
        lastMatchSeconds.accumulateAndGet(endedAtMillis / 1000, Math::max);
        for (int d : deltas) {
            // Records the magnitude, so deltas of -12 and +12 both record 12.
            eloDelta.observe(Math.abs(d));
            metrics.counter("arenanet_stats_players_rated_total", "").add(1);
        }
    }

    void duplicate() {
        metrics.counter("arenanet_stats_results_duplicate_total", "").add(1);
    }

    void dropped() {
        metrics.counter("arenanet_stats_results_dropped_total", "").add(1);
    }

    /**
     * Counted per reason label, such as bad_match_id, internal_error or db_permanent_error.
     */
    void rejected(String reason) {
        metrics.inc("arenanet_stats_results_rejected_total", "Results rejected as invalid",
                "reason", reason);
    }

    void dbError() {
        metrics.counter("arenanet_stats_db_errors_total", "").add(1);
    }

    void dbUp(boolean up) {
        this.dbUp = up;
    }
}
