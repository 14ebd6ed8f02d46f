package link.systemlukas.arenanet.common;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Supplier;

import link.systemlukas.arenanet.protocol.Codec;
import link.systemlukas.arenanet.protocol.Keys;
import link.systemlukas.arenanet.protocol.Messages;
import link.systemlukas.arenanet.protocol.Protocol;

/**
 * Writes this server's state to its heartbeat key (with the server TTL) and publishes it on the
 * server channel, every heartbeat period and on demand, always on its own thread.
 */
public final class HeartbeatPublisher implements AutoCloseable {

    private static final System.Logger LOG = System.getLogger("arenanet.heartbeat");

    private final RedisBus bus;
    private final Supplier<Messages.ServerState> snapshot;
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "arenanet-heartbeat");
        t.setDaemon(true);
        return t;
    });
    /** Coalesces bursts of beatNow() into one pending beat. */
    private final AtomicBoolean pending = new AtomicBoolean();
    private volatile String lastId;

    public HeartbeatPublisher(RedisBus bus, Supplier<Messages.ServerState> snapshot) {
        this.bus = bus;
        this.snapshot = snapshot;
    }

    public void start() {
        executor.scheduleAtFixedRate(this::beat, 0, Protocol.HEARTBEAT_SECONDS, TimeUnit.SECONDS);
    }

    /** Schedules an immediate beat; never blocks the caller. */
    public void beatNow() {
        if (pending.compareAndSet(false, true)) {
            try {
                executor.execute(() -> {
                    pending.set(false);
                    beat();
                });
            } catch (RuntimeException e) {
                pending.set(false); // closed
            }
        }
    }

    private void beat() {
        try {
            Messages.ServerState state = snapshot.get();
            lastId = state.id();
            String json = Codec.toJson(state);
            bus.withRedis(j -> j.setex(Keys.server(state.id()), Protocol.SERVER_TTL_SECONDS, json));
            bus.publish(state);
        } catch (RuntimeException e) {
            LOG.log(System.Logger.Level.WARNING, "heartbeat failed: {0}", e.getMessage());
        }
    }

    @Override
    public void close() {
        executor.shutdownNow();
        String id = lastId;
        if (id != null) {
            try {
                bus.withRedis(j -> j.del(Keys.server(id)));
            } catch (RuntimeException ignored) {
                // the key expires on its own
            }
        }
    }
}
