/*
 * Starts the orchestrator process. It loads the config and exits with status 2 on configuration
 * errors, then connects the Redis bus and the Docker client. These are wired together with the
 * runner, scaling policy, server registry, queue lookup and metrics into an Orchestrator, whose
 * tick runs on one scheduled thread. Metrics gauges read the orchestrator's snapshot whenever they
 * are scraped. A shutdown hook stops the loop and closes the bus, the metrics server and the
 * Docker client, while the main thread blocks for good.
 */
package link.systemlukas.arenanet.orchestrator;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import link.systemlukas.arenanet.common.Env;
import link.systemlukas.arenanet.common.Metrics;
import link.systemlukas.arenanet.common.RedisBus;
import link.systemlukas.arenanet.common.ServerRegistry;
import link.systemlukas.arenanet.common.scaling.ScalingPolicy;
import link.systemlukas.arenanet.protocol.Codec;
import link.systemlukas.arenanet.protocol.Keys;
import link.systemlukas.arenanet.protocol.Messages;

/**
 * arenanet-orchestrator: scales the arena container set through the Docker
 * Engine API on a fixed-delay tick loop. Exits with status 2 on invalid
 * configuration.
 */
public final class OrchestratorMain {

    private static final System.Logger LOG = System.getLogger("arenanet.orchestrator");

    private OrchestratorMain() {
    }

    public static void main(String[] args) throws Exception {
        // Set before anything is logged so the default formatter uses it: date, time, level,
        // logger name, message and any stack trace.
        System.setProperty("java.util.logging.SimpleFormatter.format",
                "%1$tF %1$tT %4$s %3$s: %5$s%6$s%n");
        OrchestratorConfig config;
        try {
            config = OrchestratorConfig.from(Env.system());
        } catch (IllegalStateException | IllegalArgumentException e) {
            LOG.log(System.Logger.Level.ERROR, "invalid configuration: {0}", e.getMessage());
            System.exit(2);
            // Never reached after exit, but it lets the compiler treat config as definitely
            // assigned below.
            return;
        }
        LOG.log(System.Logger.Level.INFO, "starting: docker {0}, arenas {1}..{2}, image {3}",
                config.dockerHost(), config.scaling().minArenas(), config.scaling().maxArenas(),
                config.arena().image());

        RedisBus bus = new RedisBus(config.redisUrl(), "orchestrator");
        bus.start();
        DockerJavaContainerApi docker = new DockerJavaContainerApi(config.dockerHost());
        ArenaRunner runner = new ArenaRunner(docker, new ManagedGuard(config.prefix()),
                new RedisArenaCounter(bus), config.arena());
        ServerRegistry registry = new ServerRegistry(bus);
        Metrics metrics = new Metrics();
        OrchestratorMetrics om = new OrchestratorMetrics(metrics);

        // The clock and the publish function are passed in as functions, and each mode's queue
        // size comes from queuedPlayers() on demand.
        Orchestrator orchestrator = new Orchestrator(runner, new ScalingPolicy(config.scaling()),
                registry::allOrThrow,
                Orchestrator.queueSupplier(mode -> queuedPlayers(bus, mode)),
                bus::publish, System::currentTimeMillis, om, config.startFailureBackoffMs());
        // Bound only after the orchestrator exists, because every gauge read calls its snapshot.
        om.bind(orchestrator::snapshot, bus::connected);
        metrics.serve(config.metricsPort());

        try {
            // The list here is used only for the startup log line, and a failure is caught.
            LOG.log(System.Logger.Level.INFO, "adopting {0} existing managed arena container(s)",
                    runner.list().size());
        } catch (RuntimeException e) {
            // Not fatal: the tick loop below keeps running regardless.
            LOG.log(System.Logger.Level.WARNING, "Docker not reachable yet: {0}", e.getMessage());
        }

        ScheduledExecutorService loop = Executors.newSingleThreadScheduledExecutor(
                r -> new Thread(r, "arenanet-orchestrator"));
        // With a fixed delay, each tick starts tickSeconds after the previous one ends, so slow
        // ticks never overlap; the first starts after one second. Catching Throwable keeps the
        // schedule alive, because an exception escaping a periodic task cancels its later runs.
        loop.scheduleWithFixedDelay(() -> {
            try {
                orchestrator.tick();
            } catch (Throwable t) {
                LOG.log(System.Logger.Level.ERROR, "tick failed", t);
            }
        }, 1, config.tickSeconds(), TimeUnit.SECONDS);

        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            // The loop is stopped before the resources a tick uses are closed.
            loop.shutdownNow();
            bus.close();
            metrics.stop();
            try {
                docker.close();
            } catch (Exception ignored) {
            }
        }, "arenanet-orchestrator-shutdown"));

        // Joining its own thread never returns, so main stays parked until the JVM exits.
        Thread.currentThread().join();
    }

    /** Reads the queue backlog stored for a mode; missing stats count as 0. */
    private static Integer queuedPlayers(RedisBus bus, String mode) {
        try {
            // A missing key gives null and is counted as 0, as is JSON that decodes to null.
            String json = bus.withRedis(j -> j.get(Keys.queueStats(mode)));
            Messages.QueueStats stats = json == null ? null : Codec.decodeAs(json, Messages.QueueStats.class);
            return stats == null ? 0 : stats.players();
        } catch (RuntimeException e) {
            // Any Redis or decoding failure is rethrown as IllegalStateException with a "redis:"
            // prefix on the message.
            throw new IllegalStateException("redis: " + e.getMessage(), e);
        }
    }
}
