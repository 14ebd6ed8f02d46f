/*
 * Holds one connection pool for commands and one daemon thread that keeps a blocking SUBSCRIBE
 * open on every channel name. Frames that arrive on that thread are decoded once and passed to
 * each handler in turn; handlers added with on() pass on only their message class. publish() and
 * withRedis() borrow a pooled connection per call and run on the caller's thread. close() sets the
 * closed flag first, which stops the subscribe loop, the onSubscribe callback and withRedis, and
 * then unsubscribes, interrupts the thread and closes the pool.
 */
package link.systemlukas.arenanet.common;

import java.net.URI;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import java.util.function.Function;

import link.systemlukas.arenanet.libs.jedis.Jedis;
import link.systemlukas.arenanet.libs.jedis.JedisPool;
import link.systemlukas.arenanet.libs.jedis.JedisPubSub;
import link.systemlukas.arenanet.protocol.Channel;
import link.systemlukas.arenanet.protocol.Codec;
import link.systemlukas.arenanet.protocol.Message;

/**
 * Pub/sub on the fixed channel set plus pooled Redis access. Neither the constructor nor start()
 * touches Redis synchronously: the subscriber thread connects, and reconnects with backoff, on its
 * own. Handlers run on that thread, each isolated from the others; the bus delivers its own frames
 * too.
 */
public final class RedisBus implements AutoCloseable {

    private static final System.Logger LOG = System.getLogger("arenanet.bus");

    /**
     * Names the subscriber thread and is passed to Codec.encode with every outgoing message.
     */
    private final String serverId;
    private final JedisPool pool;
    /**
     * Copy-on-write lets handlers be added from other threads while dispatch iterates over a
     * snapshot.
     */
    private final List<Consumer<Codec.Decoded.Ok>> handlers = new CopyOnWriteArrayList<>();
    private final AtomicLong malformed = new AtomicLong();
    private volatile boolean connected;
    private volatile boolean closed;
    /**
     * Volatile so that close(), running on another thread, sees the subscription the loop most
     * recently created.
     */
    private volatile JedisPubSub subscription;
    /**
     * Only read and written while holding this object's lock.
     */
    private Thread subscriber;

    public RedisBus(String redisUrl, String serverId) {
        this.serverId = serverId;
        try {
            this.pool = new JedisPool(URI.create(redisUrl));
        } catch (RuntimeException e) {
            // Any failure to parse the URL or build the pool is rethrown as IllegalStateException,
            // the type used for configuration errors.
            throw new IllegalStateException("invalid Redis URL " + redisUrl + ": " + e.getMessage());
        }
    }

    public synchronized void start() {
        // Repeated calls, or a call after close(), do nothing.
        if (subscriber != null || closed) {
            return;
        }
        subscriber = new Thread(this::subscribeLoop, "arenanet-bus-" + serverId);
        subscriber.setDaemon(true);
        subscriber.start();
    }

    private void subscribeLoop() {
        long backoff = 250;
        while (!closed) {
            JedisPubSub sub = new JedisPubSub() {
                @Override
                public void onSubscribe(String channel, int count) {
                    // This only becomes true once Redis confirms a subscription, not when a
                    // connection is borrowed.
                    connected = true;
                    // Covers a close() that ran before this subscription was live, when its own
                    // unsubscribe could not yet take effect.
                    if (closed) {
                        unsubscribe();
                    }
                }

                @Override
                public void onMessage(String channel, String frame) {
                    dispatch(frame);
                }
            };
            // The subscription is stored before connecting so that close() can reach it while
            // subscribe() blocks.
            subscription = sub;
            try (Jedis jedis = pool.getResource()) {
                // The backoff resets as soon as a connection is obtained, so after a long-lived
                // subscription drops, the first retry waits 250 ms.
                backoff = 250;
                // This blocks until the subscription ends or the connection fails.
                jedis.subscribe(sub, Channel.allRedisNames());
            } catch (RuntimeException e) {
                if (!closed) {
                    LOG.log(System.Logger.Level.WARNING, "Redis subscription lost: {0}", e.getMessage());
                }
            } finally {
                // Cleared on every way out of the subscription, normal or failed.
                connected = false;
            }
            if (!closed) {
                try {
                    Thread.sleep(backoff);
                } catch (InterruptedException e) {
                    // An interrupt, as sent by close(), ends the loop instead of retrying.
                    return;
                }
                // The delay doubles after each retry up to a limit: 250, 500, 1000, 2000, 4000,
                // then 5000 ms.
                backoff = Math.min(backoff * 2, 5_000);
            }
        }
    }

    private void dispatch(String frame) {
        switch (Codec.decode(frame)) {
            case Codec.Decoded.Ok ok -> {
                for (Consumer<Codec.Decoded.Ok> h : handlers) {
                    // Each handler runs in its own try, so a RuntimeException in one does not keep
                    // the later handlers from seeing the frame.
                    try {
                        h.accept(ok);
                    } catch (RuntimeException e) {
                        LOG.log(System.Logger.Level.WARNING, "handler failed on " + ok.envelope().type(), e);
                    }
                }
            }
            // Malformed frames are only counted, for malformedCount(), not logged.
            case Codec.Decoded.Malformed m -> malformed.incrementAndGet();
            case Codec.Decoded.UnknownType u -> LOG.log(System.Logger.Level.DEBUG, "unknown type {0}", u.type());
            case Codec.Decoded.UnsupportedVersion v ->
                    LOG.log(System.Logger.Level.DEBUG, "unsupported version {0}", v.version());
        }
    }

    /** True while the pub/sub subscription is up. */
    public boolean connected() {
        return connected;
    }

    public long malformedCount() {
        return malformed.get();
    }

    /** Publishes on the message's channel; false when it could not. */
    public boolean publish(Message message) {
        try {
            withRedis(j -> j.publish(message.channel().redisName(), Codec.encode(message, serverId)));
            return true;
        } catch (RuntimeException e) {
            LOG.log(System.Logger.Level.WARNING, "publish of {0} failed: {1}", message.type(), e.getMessage());
            return false;
        }
    }

    public <T extends Message> void on(Class<T> type, Consumer<? super T> handler) {
        // The wrapper passes on only messages that are instances of the type, subclasses included.
        handlers.add(ok -> {
            if (type.isInstance(ok.message())) {
                handler.accept(type.cast(ok.message()));
            }
        });
    }

    public void onMessage(Consumer<Codec.Decoded.Ok> handler) {
        handlers.add(handler);
    }

    /** Runs one unit of work on a pooled connection; failures surface as RuntimeException. */
    public <T> T withRedis(Function<Jedis, T> work) {
        // Checked before borrowing, because the pool is closed after the flag is set.
        if (closed) {
            throw new IllegalStateException("bus closed");
        }
        try (Jedis jedis = pool.getResource()) {
            return work.apply(jedis);
        }
    }

    @Override
    public void close() {
        Thread t;
        // Shares the lock with start(), so a thread can never be started after this reads the
        // subscriber field.
        synchronized (this) {
            if (closed) {
                return;
            }
            closed = true;
            t = subscriber;
        }
        JedisPubSub sub = subscription;
        if (sub != null) {
            try {
                // Unsubscribing makes the blocking subscribe() return; if it throws because
                // nothing is subscribed yet, onSubscribe sees the closed flag instead.
                sub.unsubscribe();
            } catch (RuntimeException ignored) {
                // not subscribed yet
            }
        }
        if (t != null) {
            // The interrupt wakes the loop if it is sleeping between retries.
            t.interrupt();
        }
        // The pool is closed last; withRedis() calls made afterwards fail on the closed flag
        // before they reach it.
        pool.close();
    }
}
