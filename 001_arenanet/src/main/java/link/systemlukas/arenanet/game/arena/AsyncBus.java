package link.systemlukas.arenanet.game.arena;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

import link.systemlukas.arenanet.common.RedisBus;
import link.systemlukas.arenanet.protocol.Message;

/**
 * Publishes the arena's outgoing messages off the server thread. One writer thread keeps them in
 * order, so a MatchStarted never overtakes the MatchCancelled or MatchResult before or after it.
 * A failed publish is dropped: pending results are resent anyway.
 */
public final class AsyncBus implements AutoCloseable {

    private final RedisBus bus;
    private final ExecutorService writer = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "arenanet-bus-writer");
        t.setDaemon(true);
        return t;
    });

    public AsyncBus(RedisBus bus) {
        this.bus = bus;
    }

    /** Queues the message; never blocks the caller. After close() messages are dropped. */
    public void publish(Message message) {
        try {
            // RedisBus.publish logs a failure and returns false instead of throwing.
            writer.execute(() -> bus.publish(message));
        } catch (RejectedExecutionException ignored) {
            // closed: the server is shutting down
        }
    }

    /** Lets queued messages go out for a moment, then stops the writer. */
    @Override
    public void close() {
        writer.shutdown();
        try {
            writer.awaitTermination(2, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
