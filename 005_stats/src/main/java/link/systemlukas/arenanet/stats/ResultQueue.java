package link.systemlukas.arenanet.stats;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import link.systemlukas.arenanet.protocol.Messages;

/**
 * Pending match results keyed by match id, in arrival order, so a result is
 * queued at most once; bounded by a fixed capacity.
 */
public final class ResultQueue {

    private final int capacity;

    /**
     * The outcome of {@link #offer(Messages.MatchResult)}.
     */
    public enum Offer {
        QUEUED, ALREADY_QUEUED, FULL
    }

    /**
     * Insertion order makes the first value the oldest result. Keying by match id keeps one entry
     * per match.
     */
    private final Map<String, Messages.MatchResult> items = new LinkedHashMap<>();

    public ResultQueue(int capacity) {
        if (capacity < 1) {
            throw new IllegalArgumentException("capacity must be positive");
        }
        this.capacity = capacity;
    }

    /**
     * Queues a result unless its match id is already queued or the queue is full.
     */
    public synchronized Offer offer(Messages.MatchResult result) {
        // This is checked before capacity, so a match id already queued reports ALREADY_QUEUED
        // even when the queue is full.
        if (items.containsKey(result.matchId())) {
            return Offer.ALREADY_QUEUED;
        }
        if (items.size() >= capacity) {
            return Offer.FULL;
        }
        items.put(result.matchId(), result);
        // This wakes threads blocked in await.
        notifyAll();
        return Offer.QUEUED;
    }

    /**
     * The oldest pending result, still queued, or null when the queue is empty.
     */
    public synchronized Messages.MatchResult peek() {
        // Nothing is removed here; the caller removes the result after handling it, so it stays at
        // the head until then.
        Iterator<Messages.MatchResult> it = items.values().iterator();
        return it.hasNext() ? it.next() : null;
    }

    /**
     * Waits up to {@code timeoutMs} when the queue is empty, then peeks again.
     */
    public synchronized Messages.MatchResult await(long timeoutMs) throws InterruptedException {
        if (items.isEmpty()) {
            // This waits at most once and may return null after the timeout or a spurious wakeup.
            // A timeout of 0 waits until an offer notifies.
            wait(timeoutMs);
        }
        return peek();
    }

    /**
     * Drops the result of a match id.
     */
    public synchronized void remove(String matchId) {
        // Removing an id that is not queued changes nothing.
        items.remove(matchId);
    }

    public synchronized int size() {
        return items.size();
    }
}
