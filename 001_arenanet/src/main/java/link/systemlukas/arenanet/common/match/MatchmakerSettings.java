package link.systemlukas.arenanet.common.match;

/**
 * Window sizes and waiting times for the matchmaker. The window is an ELO
 * range around an anchor ticket.
 *
 * @param windowStart     ELO range around an anchor at queue join
 * @param widenStep       ELO added per widening interval
 * @param widenIntervalMs waiting time per widening step
 * @param unlimitedAfterMs waiting time after which the range is unlimited
 * @param partialStartMs  waiting time after which partial starts are allowed
 */
public record MatchmakerSettings(
        int windowStart,
        int widenStep,
        long widenIntervalMs,
        long unlimitedAfterMs,
        long partialStartMs) {

    public MatchmakerSettings {
        if (windowStart < 0 || widenStep < 0) {
            throw new IllegalArgumentException("window values must not be negative");
        }
        // Used as a divisor in windowFor.
        if (widenIntervalMs <= 0) {
            throw new IllegalArgumentException("widenIntervalMs must be positive");
        }
        if (unlimitedAfterMs < 0 || partialStartMs < 0) {
            throw new IllegalArgumentException("times must not be negative");
        }
    }

    public static MatchmakerSettings defaults() {
        // Partial starts open at 45 s, before the window becomes unlimited at 60 s.
        return new MatchmakerSettings(100, 25, 5_000L, 60_000L, 45_000L);
    }

    /** ELO range allowed for a ticket that has been waiting for the given time. */
    public double windowFor(long waitingMs) {
        if (waitingMs >= unlimitedAfterMs) {
            return Double.POSITIVE_INFINITY;
        }
        // Negative waits count as zero. Defaults: 12,000 ms waited gives 2 steps, so 100 + 2*25 =
        // 150.
        long steps = Math.max(0L, waitingMs) / widenIntervalMs;
        return (double) windowStart + (double) widenStep * steps;
    }
}
