package link.systemlukas.arenanet.orchestrator;

/** Reserves increasing arena names. */
public interface ArenaCounter {

    /**
     * The next arena counter. Must be strictly greater than {@code highest} and not reserved
     * before.
     */
    long next(long highest);
}
