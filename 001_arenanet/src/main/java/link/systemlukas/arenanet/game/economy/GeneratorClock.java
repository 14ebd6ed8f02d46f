package link.systemlukas.arenanet.game.economy;

/**
 * The cadence of one resource generator. The engine ticks it and spawns its
 * resource item on the returned number of due drops. Plain arithmetic on
 * {@code nowMs}, so it is tested without a server: never sleep-wait, always
 * catch up.
 *
 * <p>The speed multiplier stretches or shrinks the interval live, from the next
 * scheduled drop on — the already scheduled drop keeps its old due time.
 */
public final class GeneratorClock {

    /** At most this many back-logged drops are released in one tick. */
    public static final int MAX_CATCH_UP = 3;

    private final long baseIntervalMs;
    private long nextAt;

    /** @param baseIntervalMs the interval at speed multiplier 1, must be > 0
     * @param startMs         the start time in milliseconds */
    public GeneratorClock(long baseIntervalMs, long startMs) {
        if (baseIntervalMs <= 0) {
            throw new IllegalArgumentException("interval must be positive");
        }
        this.baseIntervalMs = baseIntervalMs;
        // The first drop comes one full interval after the start, not at the start.
        this.nextAt = startMs + baseIntervalMs;
    }

    /**
     * How many drops are due right now, given the current speed multiplier. Skipped
     * intervals beyond {@link #MAX_CATCH_UP} are forgotten, not backed up.
     */
    public int due(long nowMs, double speedMultiplier) {
        if (speedMultiplier <= 0) {
            throw new IllegalArgumentException("speed multiplier must be positive");
        }
        // The interval is rounded and at least 1 ms. Example: base 2000 at speed 1.5 gives 1333
        // ms.
        long interval = Math.max(1L, Math.round(baseIntervalMs / speedMultiplier));
        int drops = 0;
        // Each due drop advances nextAt by one interval, so drops keep their grid while within the
        // catch-up limit.
        while (nowMs >= nextAt && drops < MAX_CATCH_UP) {
            drops++;
            nextAt += interval;
        }
        // Example: interval 1000, nextAt 1000, now 10000. Three drops move nextAt to 4000, still
        // due, so it is reset to 11000.
        if (nowMs >= nextAt) {
            // Even catch-up exhausted: skip the rest rather than bank it.
            nextAt = nowMs + interval;
        }
        return drops;
    }

    /** When the next drop is due. */
    public long nextAt() {
        return nextAt;
    }
}
