package link.systemlukas.arenanet.game.kit;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Per-player active-ability cooldown bookkeeping.
 *
 * <p>Stored as an <em>unlock timestamp</em> rather than a countdown ticked every server tick: one
 * entry per player that only changes on use, and "remaining" is a subtraction computed when asked.
 *
 * <p>Not synchronised.
 */
public final class Cooldowns {

    /** player → the time at which their ability is usable again. */
    private final Map<UUID, Long> readyAt = new HashMap<>();

    /** Milliseconds until usable again; {@code 0} means ready now. Never negative. */
    public long remainingMs(UUID player, long nowMs) {
        // A player with no entry defaults to 0 and is ready; e.g. ready at 10000, now 7500 → 2500
        // left.
        return Math.max(0L, readyAt.getOrDefault(player, 0L) - nowMs);
    }

    /**
     * Spends the cooldown if it is ready.
     *
     * @return {@code true} if the ability fired. {@code false} means it was still cooling down and
     *     nothing was consumed.
     */
    public boolean tryUse(UUID player, long nowMs, long cooldownMs) {
        if (remainingMs(player, nowMs) > 0) return false;
        // An absolute unlock time; a cooldownMs of 0 leaves the ability ready again at once.
        readyAt.put(player, nowMs + cooldownMs);
        return true;
    }

    /** Forgets a player's cooldown. */
    public void clear(UUID player) {
        readyAt.remove(player);
    }
}
