package link.systemlukas.arenanet.game.rules;

/**
 * Respawn-phase decisions. While a team's core stands, its players respawn
 * after a delay; once the core is destroyed they spectate. These helpers
 * stay pure so the timing is testable without a live server.
 */
public final class RespawnRules {

    /** What a player becomes the moment they die. */
    public enum Decision {
        /** Respawn after the delay. */
        RESPAWN,
        /** The core is gone: spectate. */
        SPECTATE
    }

    private RespawnRules() {
    }

    /**
     * @param coreAlive whether the team's core still stands
     * @return {@link Decision#RESPAWN} while the core stands, else {@code SPECTATE}
     */
    public static Decision onDeath(boolean coreAlive) {
        return coreAlive ? Decision.RESPAWN : Decision.SPECTATE;
    }

    /**
     * @param diedAtMs death timestamp (millis)
     * @param nowMs    current time (millis)
     * @param delayMs  configured respawn delay
     * @return true once a dead player may respawn
     */
    public static boolean respawnDue(long diedAtMs, long nowMs, long delayMs) {
        // Due at exactly delayMs after death. A zero or negative delay makes the respawn due
        // immediately.
        return nowMs - diedAtMs >= delayMs;
    }

    /**
     * Whether a freshly respawned player is still inside spawn protection.
     *
     * @param respawnedAtMs respawn timestamp (millis)
     * @param nowMs         current time (millis)
     * @param protectionMs  configured protection span
     */
    public static boolean protectedAfterRespawn(long respawnedAtMs, long nowMs, long protectionMs) {
        // Protection ends at exactly protectionMs. A zero span never protects.
        return nowMs - respawnedAtMs < protectionMs;
    }

    /**
     * Whole seconds left until respawn, rounded up so the countdown never
     * shows 0 while time remains.
     */
    public static int secondsLeft(long diedAtMs, long nowMs, long delayMs) {
        long left = delayMs - (nowMs - diedAtMs);
        // Returns 0 exactly when respawnDue is true, so the countdown and the due check agree.
        if (left <= 0) return 0;
        // Ceiling division, e.g. 1001 ms left shows 2 and 1000 ms shows 1.
        return (int) Math.max(1L, (left + 999L) / 1000L);
    }
}
