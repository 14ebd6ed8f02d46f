/*
 * Bundles one server's network identity with its Redis bus, heartbeat publisher and metrics
 * registry. The constructor reads the identity from the environment, using defaults where a
 * setting is absent, and creates the bus and heartbeat without connecting anything. start()
 * connects the bus, registers gauges, optionally serves metrics and finally starts the heartbeat.
 * Each heartbeat pulls a fresh snapshot through the method reference, which combines live server
 * readings with whatever Dynamic supplier the arena layer installed. close() shuts the parts down
 * in the reverse order of start().
 */
package link.systemlukas.arenanet.paper;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryUsage;
import java.util.function.Supplier;

import link.systemlukas.arenanet.common.Env;
import link.systemlukas.arenanet.common.HeartbeatPublisher;
import link.systemlukas.arenanet.common.Metrics;
import link.systemlukas.arenanet.common.RedisBus;
import link.systemlukas.arenanet.protocol.ArenaStatus;
import link.systemlukas.arenanet.protocol.Messages;
import link.systemlukas.arenanet.protocol.ServerRole;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;

public final class NetworkContext implements AutoCloseable {

    /** Dynamic, frequently changing state reported by the arena layer. */
    public record Dynamic(ArenaStatus status, String mode, String map, String matchId, int maxPlayers) {
    }

    private final ServerRole role;
    private final String serverId;
    private final String host;
    private final int port;
    private final String version;
    private final long startedAt = System.currentTimeMillis();

    private final RedisBus bus;
    private final HeartbeatPublisher heartbeat;
    private final Metrics metrics = new Metrics();
    /**
     * Until describeWith replaces it, the server reports WAITING with no mode, map or match and
     * the Bukkit player cap; volatile so another thread reading it sees the latest supplier.
     */
    private volatile Supplier<Dynamic> dynamic =
            () -> new Dynamic(ArenaStatus.WAITING, null, null, null, Bukkit.getMaxPlayers());

    public NetworkContext(JavaPlugin plugin, ServerRole role, Env env) {
        this.role = role;
        this.version = plugin.getPluginMeta().getVersion();
        // For role ARENA with no variable set this yields "arena-1", which then also becomes the
        // default host.
        this.serverId = env.get("ARENANET_SERVER_ID", role.name().toLowerCase() + "-1");
        this.host = env.get("ARENANET_SERVER_HOST", serverId);
        this.port = env.getInt("ARENANET_SERVER_PORT", Bukkit.getPort());

        // Unlike the other settings, the Redis URL has no fallback value.
        this.bus = new RedisBus(env.require("ARENANET_REDIS_URL"), serverId);
        this.heartbeat = new HeartbeatPublisher(bus, this::snapshot);
    }

    public RedisBus bus() {
        return bus;
    }

    public Metrics metrics() {
        return metrics;
    }

    public String serverId() {
        return serverId;
    }

    public HeartbeatPublisher heartbeat() {
        return heartbeat;
    }

    /** Plug in the arena layer's view of status/mode/map. */
    public void describeWith(Supplier<Dynamic> supplier) {
        this.dynamic = supplier;
    }

    /** Connect infrastructure, register gauges, start heartbeat and metrics. */
    public void start(int metricsPort) throws IOException {
        bus.start();

        metrics.gauge("arenanet_players", "Players on this server",
                () -> (double) Bukkit.getOnlinePlayers().size());
        metrics.gauge("arenanet_tps", "Server TPS (1 minute)",
                () -> Math.min(20.0, Bukkit.getTPS()[0]));
        metrics.gauge("arenanet_mspt", "Average tick time in milliseconds",
                () -> Bukkit.getAverageTickTime());
        metrics.gauge("arenanet_memory_used_bytes", "JVM heap used",
                () -> (double) usedMb() * 1024.0 * 1024.0);
        metrics.gauge("arenanet_redis_connected", "1 if the pub/sub subscription is up",
                () -> bus.connected() ? 1.0 : 0.0);
        // A port of zero or below skips the HTTP endpoint, but the gauges are still registered.
        if (metricsPort > 0) {
            metrics.serve(metricsPort);
        }

        // Started last so heartbeats only publish on a bus that start() has already connected.
        heartbeat.start();
    }

    private int usedMb() {
        MemoryUsage heap = ManagementFactory.getMemoryMXBean().getHeapMemoryUsage();
        return (int) (heap.getUsed() / (1024 * 1024));
    }

    private Messages.ServerState snapshot() {
        // The supplier is read once so status, mode, map and match all come from one consistent
        // Dynamic.
        Dynamic d = dynamic.get();
        double[] tps = Bukkit.getTPS();
        MemoryUsage heap = ManagementFactory.getMemoryMXBean().getHeapMemoryUsage();
        // tps[0] is the 1-minute average, capped like the gauge; if the heap maximum is undefined,
        // getMax() returns -1 and the integer division yields 0.
        return new Messages.ServerState(serverId, role, host, port,
                d.status(), d.mode(), d.map(), d.matchId(),
                Bukkit.getOnlinePlayers().size(), d.maxPlayers(),
                Math.min(20.0, tps[0]), Bukkit.getAverageTickTime(),
                usedMb(), (int) (heap.getMax() / (1024 * 1024)),
                startedAt, version);
    }

    @Override
    public void close() {
        // Heartbeat stops first so no snapshot is published onto a closing bus.
        heartbeat.close();
        metrics.stop();
        bus.close();
    }
}
