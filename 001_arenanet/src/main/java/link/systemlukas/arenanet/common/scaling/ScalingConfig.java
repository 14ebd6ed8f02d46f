package link.systemlukas.arenanet.common.scaling;

/**
 * How the controller keeps spare capacity.
 *
 * <p>Scale-down waits {@link #idleMs} after the last start and after an arena became idle;
 * {@link #scaleDownCooldownMs} then spaces the drains apart.
 */
public record ScalingConfig(int minArenas, int maxArenas, int minIdle, long idleMs, long startCooldownMs,
                            long startupGraceMs, long startupTimeoutMs, long drainTimeoutMs, long scaleDownCooldownMs) {

    public ScalingConfig {
        if (minArenas < 0 || maxArenas < 1 || minArenas > maxArenas) {
            throw new IllegalArgumentException("need 0 <= min-arenas <= max-arenas and max-arenas >= 1");
        }
        if (minIdle < 0) {
            throw new IllegalArgumentException("min-idle must not be negative");
        }
        // A timeout below the grace period would remove a starting arena before it could ever
        // count as stuck; an equal pair leaves no stuck window.
        if (idleMs < 0 || startCooldownMs < 0 || startupGraceMs < 0 || startupTimeoutMs < startupGraceMs
                || drainTimeoutMs < 0 || scaleDownCooldownMs < 0) {
            throw new IllegalArgumentException("invalid scaling times");
        }
    }

    /** The default scaling values. */
    public static ScalingConfig defaults() {
        // Positional, in declaration order: 2 to 6 arenas, 1 idle, then milliseconds (90 s idle,
        // 180 s startup timeout).
        return new ScalingConfig(2, 6, 1, 90_000, 10_000, 60_000, 180_000, 120_000, 30_000);
    }
}
