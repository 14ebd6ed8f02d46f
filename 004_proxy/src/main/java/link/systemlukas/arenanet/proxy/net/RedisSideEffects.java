/*
 * Mirrors queue, party and maintenance state into Redis, and publishes party and maintenance
 * updates on the bus, all through one daemon writer thread. Each public write reads its inputs on
 * the calling thread and hands a task to run, which bounds the pending count and swallows failures
 * so callers never wait on Redis. Because one thread executes the tasks, writes land in the order
 * they were submitted, and a party task writes its keys before it publishes. Only readMaintenance
 * touches Redis synchronously, on the caller's thread.
 */
package link.systemlukas.arenanet.proxy.net;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import link.systemlukas.arenanet.common.RedisBus;
import link.systemlukas.arenanet.protocol.Codec;
import link.systemlukas.arenanet.protocol.Keys;
import link.systemlukas.arenanet.protocol.Messages;
import link.systemlukas.arenanet.proxy.party.PartyManager;
import link.systemlukas.arenanet.proxy.queue.QueueMirror;

/**
 * All writes to the shared Redis schema, isolated from core logic. It
 * implements {@link QueueMirror}, so the queue and party code stay ignorant
 * of Redis.
 *
 * <p>Writes are asynchronous and strictly best-effort: every operation runs
 * on a dedicated writer thread, and a failing write is only logged and
 * dropped; it never blocks the caller.</p>
 */
public final class RedisSideEffects implements QueueMirror, AutoCloseable {

    private static final System.Logger LOG = System.getLogger("arenanet.mirror");

    /** {@code queue stats} key TTL; short so stale stats lapse quickly. */
    private static final int QUEUE_STATS_TTL_SECONDS = 5;
    private static final int QUEUE_OF_TTL_SECONDS = 600;

    /** Max pending write ops before new ones are dropped. */
    private static final int MAX_BACKLOG = 2000;

    private final RedisBus bus;
    // Counts writes that are queued or still running.
    private final AtomicInteger backlog = new AtomicInteger();
    /**
     * A single thread keeps mirror writes in submission order; it is a daemon, so pending writes
     * do not keep the JVM alive.
     */
    private final ExecutorService writer = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "arenanet-redis-writer");
        t.setDaemon(true);
        return t;
    });

    public RedisSideEffects(RedisBus bus) {
        this.bus = bus;
    }

    /** Queue a mirror write; never blocks the caller. */
    private void run(String what, Runnable work) {
        // A write is dropped, without logging, once more than MAX_BACKLOG writes are already
        // pending or running.
        if (backlog.get() > MAX_BACKLOG) {
            return; // Redis/bus is wedged — drop rather than grow a backlog
        }
        // The count goes up before submission, so the task's finally block always has a matching
        // increment to undo.
        backlog.incrementAndGet();
        try {
            writer.execute(() -> {
                try {
                    work.run();
                } catch (RuntimeException e) {
                    // Only RuntimeException is caught: the failure is logged at DEBUG and the
                    // write is lost, never retried.
                    LOG.log(System.Logger.Level.DEBUG, "redis {0} failed: {1}", what, e.getMessage());
                } finally {
                    backlog.decrementAndGet();
                }
            });
        } catch (RejectedExecutionException ignored) {
            // execute refuses tasks after close() has shut the executor down; undoing the
            // increment keeps the counter equal to the work actually queued.
            backlog.decrementAndGet();
        }
    }

    // ---- QueueMirror --------------------------------------------------------

    @Override
    public void stats(Messages.QueueStats stats) {
        // The per-mode stats key lapses 5 seconds after its last write, so a mode that stops
        // reporting drops out.
        run("queue stats", () -> bus.withRedis(j -> j.setex(Keys.queueStats(stats.mode()),
                QUEUE_STATS_TTL_SECONDS, Codec.toJson(stats))));
    }

    /** Records each player's queued mode together with the enqueue time. */
    @Override
    public void queued(Collection<UUID> players, String modeId, long enqueuedAt) {
        List<UUID> copy = List.copyOf(players);
        run("queue-of", () -> bus.withRedis(j -> {
            var pipe = j.pipelined();
            for (UUID p : copy) {
                // The value joins the mode id and the enqueue time with a bar, e.g. mode "duo" at
                // 1500 gives "duo|1500"; all keys go out in one pipeline flushed by sync.
                pipe.setex(Keys.queueOf(p), QUEUE_OF_TTL_SECONDS, modeId + "|" + enqueuedAt);
            }
            pipe.sync();
            return null;
        }));
    }

    @Override
    public void unqueued(Collection<UUID> players) {
        List<UUID> copy = List.copyOf(players);
        run("queue-of delete", () -> bus.withRedis(j -> j.del(
                copy.stream().map(Keys::queueOf).toArray(String[]::new))));
    }

    // ---- party state --------------------------------------------------------

    public void party(PartyManager.Event e) {
        // Everything the task needs is read here, on the caller's thread, because the task runs
        // later on the writer thread.
        PartyManager.Party p = e.party();
        String op = switch (e.op()) {
            case CREATED -> "created";
            case JOINED -> "joined";
            case LEFT -> "left";
            case KICKED -> "kicked";
            case DISBANDED -> "disbanded";
            case LEADER -> "leader";
        };
        List<UUID> members = List.copyOf(p.members());
        boolean disbanded = e.op() == PartyManager.Op.DISBANDED;
        UUID affected = e.player();
        boolean departed = e.op() == PartyManager.Op.LEFT || e.op() == PartyManager.Op.KICKED;
        run("party", () -> {
            bus.withRedis(j -> {
                var pipe = j.pipelined();
                if (disbanded) {
                    pipe.del(Keys.party(p.id()));
                    for (UUID m : members) {
                        pipe.del(Keys.partyOf(m));
                    }
                    // The event's player is deleted on its own because, when the last member
                    // quits, the snapshot is empty and only that player's key is left.
                    pipe.del(Keys.partyOf(affected));
                } else {
                    // The hash is rewritten with the leader and a comma-joined member list, and
                    // every current member's key points at the party id.
                    pipe.hset(Keys.party(p.id()),
                            Map.of("leader", p.leader().toString(),
                                    "members", members.stream().map(UUID::toString)
                                            .collect(Collectors.joining(","))));
                    for (UUID m : members) {
                        pipe.set(Keys.partyOf(m), p.id());
                    }
                    // A left or kicked player is absent from the member snapshot, so its party-of
                    // key has to be removed explicitly.
                    if (departed) {
                        pipe.del(Keys.partyOf(affected));
                    }
                }
                pipe.sync();
                return null;
            });
            // Published only after the Redis write returns; if withRedis throws, run catches the
            // exception and no update goes out.
            bus.publish(new Messages.PartyUpdate(p.id(), op, p.leader(), members));
        });
    }

    // ---- maintenance --------------------------------------------------------

    public void maintenance(boolean enabled, String reason) {
        run("maintenance", () -> {
            bus.withRedis(j -> j.hset(Keys.maintenance(),
                    Map.of("enabled", enabled ? "1" : "0", "reason", reason)));
            bus.publish(new Messages.Maintenance(enabled, reason));
        });
    }

    public Messages.Maintenance readMaintenance() {
        try {
            // A missing hash or a missing enabled field reads as maintenance off; any runtime
            // failure gives off with an empty reason.
            Map<String, String> h = bus.withRedis(j -> j.hgetAll(Keys.maintenance()));
            return new Messages.Maintenance("1".equals(h.get("enabled")), h.getOrDefault("reason", ""));
        } catch (RuntimeException e) {
            return new Messages.Maintenance(false, "");
        }
    }

    @Override
    public void close() {
        // shutdown lets writes already queued finish but refuses new ones, which run then drops.
        writer.shutdown();
    }
}
