package link.systemlukas.arenanet.lobby.util;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.LongSupplier;

/** Thread-safe per-player cooldowns with an injectable clock. */
public final class Cooldowns {

    private final LongSupplier clock;
    /**
     * Holds absolute deadlines in clock units, not durations.
     */
    private final Map<UUID, Long> readyAt = new ConcurrentHashMap<>();

    public Cooldowns(LongSupplier clock) {
        this.clock = clock;
    }

    /** Starts (or restarts) the cooldown for a player. */
    public void start(UUID player, long durationMillis) {
        // Replaces any running cooldown, even a longer one.
        readyAt.put(player, clock.getAsLong() + durationMillis);
    }

    /** Whether the cooldown has expired. */
    public boolean ready(UUID player) {
        return remainingMillis(player) == 0L;
    }

    /**
     * Atomically starts the cooldown if it has expired.
     *
     * @return true if the action is allowed and the cooldown started
     */
    public boolean tryUse(UUID player, long durationMillis) {
        long now = clock.getAsLong();
        boolean[] granted = {false};
        // compute is atomic per key, so of two concurrent calls on an expired cooldown only one is
        // granted. The array lets the lambda report the result.
        readyAt.compute(player, (id, until) -> {
            if (until != null && until > now) {
                return until;
            }
            granted[0] = true;
            return now + durationMillis;
        });
        return granted[0];
    }

    /** Remaining cooldown time, zero once expired. */
    public long remainingMillis(UUID player) {
        Long until = readyAt.get(player);
        if (until == null) {
            return 0L;
        }
        long left = until - clock.getAsLong();
        if (left <= 0L) {
            // Removes only if the deadline is unchanged, so a concurrent restart is not erased.
            readyAt.remove(player, until);
            return 0L;
        }
        return left;
    }

    /** Progress in 0.0 (just started) to 1.0 (ready). */
    public double progress(UUID player, long durationMillis) {
        if (durationMillis <= 0L) {
            return 1.0;
        }
        long left = remainingMillis(player);
        // Duration 10000 with 2500 left gives 0.75. The clamp covers a remainder longer than the
        // given duration.
        return Math.max(0.0, Math.min(1.0, 1.0 - (double) left / durationMillis));
    }

    public void clear(UUID player) {
        readyAt.remove(player);
    }
}
