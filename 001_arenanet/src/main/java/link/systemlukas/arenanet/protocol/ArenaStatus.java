package link.systemlukas.arenanet.protocol;

/**
 * Perceived availability of an arena server, published in
 * {@link link.systemlukas.arenanet.protocol.Messages.ServerState}.
 *
 * <p>Only {@link #WAITING} is assignable. All other values make the
 * lifecycle visible.
 */
public enum ArenaStatus {

    /** Boot sequence, not yet accepting reservations. */
    STARTING,
    /** Idle and assignable. */
    WAITING,
    /** Seats reserved for a match; waiting for the players to arrive. */
    RESERVED,
    /** Countdown running. */
    COUNTDOWN,
    /** Match in progress. */
    RUNNING,
    /** Match over. */
    ENDING,
    /** Arena being reset. Not assignable. */
    RESETTING,
    /** Shutting down; do not re-admit. */
    DRAINING;

    /** True if this state permits new assignments. */
    public boolean assignable() {
        // Only WAITING qualifies. STARTING, RESERVED and every later state, including DRAINING,
        // refuse new assignments.
        return this == WAITING;
    }
}
