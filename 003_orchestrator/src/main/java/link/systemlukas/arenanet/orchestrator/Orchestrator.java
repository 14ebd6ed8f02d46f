/*
 * Runs one control pass per tick. It lists the managed containers through ArenaRunner, reads the
 * arena entries of the registry and the queue lengths, and joins them by arena id. The joined data
 * becomes views for ScalingPolicy and display rows for a Snapshot, and then each action of the
 * decision is executed in order. The snapshot lives in an AtomicReference, so snapshot() always
 * returns a complete pass. startBlockedUntil is read and written only in execute, which only tick
 * calls. queueSupplier builds the queue input from per-mode counters.
 */
package link.systemlukas.arenanet.orchestrator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;
import java.util.function.LongSupplier;
import java.util.function.Predicate;
import java.util.function.Supplier;

import link.systemlukas.arenanet.common.scaling.ArenaView;
import link.systemlukas.arenanet.common.scaling.ScalingAction;
import link.systemlukas.arenanet.common.scaling.ScalingAction.Drain;
import link.systemlukas.arenanet.common.scaling.ScalingAction.Remove;
import link.systemlukas.arenanet.common.scaling.ScalingAction.Start;
import link.systemlukas.arenanet.common.scaling.ScalingPolicy;
import link.systemlukas.arenanet.common.scaling.ScalingPolicy.Decision;
import link.systemlukas.arenanet.orchestrator.ArenaRunner.ManagedArena;
import link.systemlukas.arenanet.protocol.ArenaStatus;
import link.systemlukas.arenanet.protocol.GameMode;
import link.systemlukas.arenanet.protocol.Message;
import link.systemlukas.arenanet.protocol.Messages.ArenaControl;
import link.systemlukas.arenanet.protocol.Messages.ServerState;
import link.systemlukas.arenanet.protocol.ServerRole;

/**
 * Takes the data in (the docker client, the Redis registry, the queue lengths), runs the
 * planner and executes the result.
 */
public final class Orchestrator {

    private static final System.Logger LOG = System.getLogger("arenanet.orchestrator");

    private final ArenaRunner runner;
    private final ScalingPolicy policy;
    private final Supplier<List<ServerState>> registry;
    private final Supplier<Map<String, Integer>> queues;
    private final Predicate<Message> publisher;
    private final LongSupplier clock;
    private final OrchestratorMetrics metrics;
    private final long startFailureBackoffMs;

    /** One row of the arena overview. */
    public record ArenaRow(
            String arenaId, String status, String mode, double tps, double mspt, int players,
            double memUsedMb) {}

    public record Snapshot(
            List<ArenaRow> arenas, Map<String, Integer> queuedPlayers,
            Decision decision, int containers, boolean dockerUp) {}

    /**
     * Until the first successful list, snapshot() returns this empty state: no rows, a decision of
     * all zeros and dockerUp false.
     */
    private final AtomicReference<Snapshot> last = new AtomicReference<>(new Snapshot(
            List.of(), Map.of(),
            new Decision(List.of(), 0, 0, 0, 0, 0, 0, 0), 0, false));

    /** After a failed create no retry happens before this instant. */
    private long startBlockedUntil;

    public Orchestrator(
            ArenaRunner runner, ScalingPolicy policy, Supplier<List<ServerState>> registry,
            Supplier<Map<String, Integer>> queues, Predicate<Message> publisher,
            LongSupplier clock, OrchestratorMetrics metrics, long startFailureBackoffMs) {
        this.runner = runner;
        this.policy = policy;
        this.registry = registry;
        this.queues = queues;
        this.publisher = publisher;
        this.clock = clock;
        this.metrics = metrics;
        this.startFailureBackoffMs = startFailureBackoffMs;
    }

    public Snapshot snapshot() {
        return last.get();
    }

    /** One pass: read the state, decide, execute the actions. */
    public void tick() {
        // The time is read once per pass, so the policy and the start backoff of every action in
        // this pass see the same instant.
        long now = clock.getAsLong();

        List<ManagedArena> containers;
        try {
            containers = runner.list();
        } catch (RuntimeException e) {
            // The daemon is unreachable. The last snapshot is kept, marked as docker down,
            // and nothing is decided from half known data.
            metrics.error("docker_list");
            Snapshot old = last.get();
            // The old rows and decision are kept; only dockerUp is flipped to false.
            last.set(new Snapshot(old.arenas(), old.queuedPlayers(), old.decision(),
                    old.containers(), false));
            LOG.log(System.Logger.Level.WARNING, "cannot list containers: {0}", e.getMessage());
            return;
        }

        // Entries are keyed by server id, and only the ARENA role is kept. If the same id appears
        // twice, the later entry overwrites the earlier one.
        Map<String, ServerState> registered = new HashMap<>();
        Map<String, Integer> queued;
        try {
            for (ServerState s : registry.get()) {
                if (s.role() == ServerRole.ARENA) {
                    registered.put(s.id(), s);
                }
            }
            // Queues are read in the same try as the registry, so a failure in either aborts the
            // pass.
            queued = queues.get();
        } catch (RuntimeException e) {
            // Registry errors never trigger actions.
            metrics.error("redis_read");
            LOG.log(System.Logger.Level.WARNING, "cannot read registry or queues: {0}",
                    e.getMessage());
            // Unlike the docker branch, the snapshot is left untouched here, including its
            // previous dockerUp flag.
            return;
        }

        List<ArenaView> views = new ArrayList<>();
        List<ArenaRow> rows = new ArrayList<>();
        for (ManagedArena a : containers) {
            // The join works because the arena id comes from the container name minus "arenanet-",
            // the same value ArenaSettings puts into ARENANET_SERVER_ID. For example, container
            // arenanet-arena-7 matches the registry id arena-7.
            ServerState s = registered.get(a.arenaId());
            ArenaStatus status = s == null ? null : s.status();
            views.add(new ArenaView(a.arenaId(), a.running(), status,
                    s == null ? 0 : s.players(), a.createdAtMillis()));
            // With no registry entry, a running container shows as UNREGISTERED and a stopped one
            // as EXITED. Missing metrics are shown as 0 and a missing mode as "none".
            rows.add(new ArenaRow(a.arenaId(),
                    status == null ? (a.running() ? "UNREGISTERED" : "EXITED") : status.name(),
                    s == null || s.mode() == null ? "none" : s.mode(),
                    s == null ? 0 : s.tps(), s == null ? 0 : s.mspt(),
                    s == null ? 0 : s.players(), s == null ? 0 : s.memUsedMb()));
        }

        Decision decision = policy.decide(now, queued, views);
        // The snapshot is stored before any action runs, so it reflects the decision even if the
        // actions below fail.
        last.set(new Snapshot(rows, queued, decision, containers.size(), true));

        // Each case catches or absorbs its own failure, so one failing action does not stop the
        // ones after it.
        for (ScalingAction action : decision.actions()) {
            execute(action, now);
        }
    }

    private void execute(ScalingAction action, long now) {
        switch (action) {
            case Drain d -> {
                metrics.decision("drain");
                // A false result from the publisher counts as a publish error, and the drain is
                // not logged as done.
                if (!publisher.test(new ArenaControl(d.arenaId(), "drain"))) {
                    metrics.error("redis_publish");
                    return;
                }
                LOG.log(System.Logger.Level.INFO, "draining idle arena {0}", d.arenaId());
            }
            case Remove r -> {
                metrics.decision("remove");
                try {
                    // False means nothing was removed (already gone or not managed), so no stop is
                    // counted.
                    if (runner.stopAndRemove(r.arenaId())) {
                        metrics.stopped();
                    }
                } catch (RuntimeException e) {
                    metrics.error("docker_remove");
                    LOG.log(System.Logger.Level.WARNING, "cannot remove {0}: {1}",
                            r.arenaId(), e.getMessage());
                }
            }
            case Start s -> {
                metrics.decision("start");
                // The start decision is counted even when the backoff postpones it.
                if (now < startBlockedUntil) {
                    // Backoff after a failed create, a later tick tries again.
                    LOG.log(System.Logger.Level.DEBUG,
                            "start of {0} arena(s) postponed after an earlier failure",
                            s.count());
                    return;
                }
                try {
                    // The whole count is requested in one call. If it throws, no started metric is
                    // recorded and the backoff below is set.
                    List<ManagedArena> started = runner.start(s.count());
                    metrics.started(started.size());
                } catch (RuntimeException e) {
                    metrics.error("docker_start");
                    // For example, with now = 100000 and a backoff of 30000, starts are skipped
                    // until a tick sees now >= 130000. The log uses integer division, so 1500 ms
                    // shows as 1 s.
                    startBlockedUntil = now + startFailureBackoffMs;
                    LOG.log(System.Logger.Level.ERROR, "cannot start arena container: {0} "
                            + "(retry in {1} s)", e.getMessage(), startFailureBackoffMs / 1000);
                }
            }
        }
    }

    /** Turns the per mode queue observers into the map the policy needs. */
    public static Supplier<Map<String, Integer>> queueSupplier(
            Function<String, Integer> playersOfMode) {
        // Each get() queries every mode in GameMode.ALL, so every mode id is in the map; a null
        // count becomes 0.
        return () -> {
            Map<String, Integer> out = new HashMap<>();
            for (GameMode mode : GameMode.ALL) {
                Integer v = playersOfMode.apply(mode.id());
                out.put(mode.id(), v == null ? 0 : v);
            }
            return out;
        };
    }
}
