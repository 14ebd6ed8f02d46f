/*
 * Registers the orchestrator's metrics on a shared Metrics registry. The constructor creates two
 * counters up front. bind() then adds gauges that compute their values from the orchestrator
 * snapshot each time they are read, so it can only be called once a snapshot supplier exists. The
 * package-private methods at the end record events as they happen: containers started and stopped,
 * scaling decisions and errors.
 */
package link.systemlukas.arenanet.orchestrator;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;
import java.util.function.ToDoubleFunction;

import link.systemlukas.arenanet.common.Metrics;
import link.systemlukas.arenanet.protocol.ArenaStatus;
import link.systemlukas.arenanet.protocol.GameMode;

/**
 * Orchestrator metric families on the shared registry. All names carry the
 * arenanet_ prefix.
 */
public final class OrchestratorMetrics {

    private final Metrics metrics;

    public OrchestratorMetrics(Metrics metrics) {
        this.metrics = metrics;
        // Registered here with help text; started() and stopped() look them up again by name with
        // an empty help string.
        metrics.counter("arenanet_containers_started_total", "Arena containers started");
        metrics.counter("arenanet_containers_stopped_total", "Arena containers stopped and removed");
    }

    public void bind(Supplier<Orchestrator.Snapshot> snapshot, Supplier<Boolean> redisConnected) {
        // Each gauge calls snapshot.get() on its own, so one scrape may read several snapshots.
        metrics.gauge("arenanet_orchestrator_docker_up",
                "1 if the Docker API answered in the last tick",
                () -> snapshot.get().dockerUp() ? 1.0 : 0.0);
        metrics.gauge("arenanet_orchestrator_redis_connected",
                "1 if the Redis subscription is up",
                () -> redisConnected.get() ? 1.0 : 0.0);
        metrics.gauge("arenanet_arenas_actual", "Managed arena containers",
                () -> (double) snapshot.get().containers());
        metrics.gauge("arenanet_arenas_desired", "Arenas the scaler wants (target)",
                () -> (double) snapshot.get().decision().target());
        metrics.gauge("arenanet_arenas_desired_free", "Free arenas the scaler wants",
                () -> (double) snapshot.get().decision().desiredFree());
        metrics.gauge("arenanet_arenas_free", "Free (WAITING) arenas",
                () -> (double) snapshot.get().decision().free());
        metrics.labelledGauge("arenanet_arenas", "Managed arenas by status", () -> {
            Map<String, Double> out = new HashMap<>();
            // Every known status starts at 0 so its series stays present when no arena has it.
            for (ArenaStatus s : ArenaStatus.values()) {
                out.put(Metrics.labels("status", s.name()), 0.0d);
            }
            // Containers that have not checked in yet.
            out.put(Metrics.labels("status", "UNREGISTERED"), 0.0d);
            // Arenas whose container has stopped.
            out.put(Metrics.labels("status", "EXITED"), 0.0d);
            for (Orchestrator.ArenaRow r : snapshot.get().arenas()) {
                // Rows are counted by their status string; two rows with "EXITED" give EXITED 2.0,
                // and an unlisted status still gets its own series.
                out.merge(Metrics.labels("status", r.status()), 1.0d, Double::sum);
            }
            return out;
        });
        metrics.labelledGauge("arenanet_queue_players", "Players waiting per mode", () -> {
            Map<String, Double> out = new HashMap<>();
            // Every mode in GameMode.ALL gets a series, 0 when absent; queue entries for modes
            // outside ALL are not exported.
            for (GameMode m : GameMode.ALL) {
                out.put(Metrics.labels("mode", m.id()),
                        snapshot.get().queuedPlayers().getOrDefault(m.id(), 0).doubleValue());
            }
            return out;
        });
        perArena("arenanet_arena_tps", "TPS of an arena", snapshot, Orchestrator.ArenaRow::tps);
        perArena("arenanet_arena_mspt", "Tick time of an arena in ms", snapshot, Orchestrator.ArenaRow::mspt);
        perArena("arenanet_arena_players", "Players on an arena", snapshot, Orchestrator.ArenaRow::players);
        perArena("arenanet_arena_memory_used_mb", "Heap used by an arena in MB", snapshot,
                Orchestrator.ArenaRow::memUsedMb);
    }

    /**
     * Builds one series per arena row, labelled by arena id, status and mode, so arenas missing
     * from the snapshot drop out. Rows sharing all three labels overwrite each other.
     */
    private void perArena(String name, String help, Supplier<Orchestrator.Snapshot> snapshot,
                          ToDoubleFunction<Orchestrator.ArenaRow> value) {
        metrics.labelledGauge(name, help, () -> {
            Map<String, Double> out = new HashMap<>();
            for (Orchestrator.ArenaRow r : snapshot.get().arenas()) {
                out.put(Metrics.labels("arena", r.arenaId(), "status", r.status(), "mode", r.mode()),
                        value.applyAsDouble(r));
            }
            return out;
        });
    }

    void started(int count) {
        // Adds the whole count in one step, for example 3 for a tick that started three
        // containers.
        metrics.counter("arenanet_containers_started_total", "").add(count);
    }

    void stopped() {
        metrics.counter("arenanet_containers_stopped_total", "").add(1);
    }

    void decision(String action) {
        // Creates one series per distinct action string.
        metrics.inc("arenanet_scale_decisions_total", "Scaling decisions by action", "action", action);
    }

    void error(String kind) {
        metrics.inc("arenanet_orchestrator_errors_total", "Errors by kind", "kind", kind);
    }
}
