package link.systemlukas.arenanet.stats;

/**
 * Bounded exponential backoff. The first {@link #failure()} returns
 * {@code minMs}, each following one twice the previous, capped at {@code maxMs};
 * {@link #success()} starts over. The step can only grow, up to the cap; it does
 * not jitter or give up.
 */
public final class Backoff {

    private final long minMs;
    private final long maxMs;
    private long next;

    public Backoff(long minMs, long maxMs) {
        this.minMs = minMs;
        this.maxMs = maxMs;
        this.next = minMs;
    }

    /**
     * Returns the delay to wait before the next attempt and widens the next one.
     */
    public long failure() {
        long now = next;
        // With minMs 500 and maxMs 4000, successive failures return 500, 1000, 2000, 4000, 4000.
        // The current delay is returned before it doubles.
        next = Math.min(maxMs, next * 2);
        return now;
    }

    /**
     * A working connection: the next failure starts again from the minimum.
     */
    public void success() {
        next = minMs;
    }
}
