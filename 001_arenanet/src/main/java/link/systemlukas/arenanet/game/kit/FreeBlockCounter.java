package link.systemlukas.arenanet.game.kit;

/**
 * Counts block placements and reports every {@code N}th one as free.
 *
 * <p>It does not ask what the block is, only that one is being placed.
 *
 * <p><b>Pure on purpose.</b> No Bukkit here; this owns only the arithmetic.
 */
public final class FreeBlockCounter {

    private final int every;
    private int placed;

    /**
     * @param every the Nth block that is free; {@code 4} means blocks 4, 8, 12 ...
     * @throws IllegalArgumentException if {@code every} is below 2
     */
    public FreeBlockCounter(int every) {
        // every = 1 would make every block free and 0 would divide by zero in place().
        if (every < 2) throw new IllegalArgumentException("every must be at least 2");
        this.every = every;
    }

    /**
     * Counts one placement.
     *
     * @return {@code true} when this block is the free one
     */
    public boolean place() {
        placed++;
        // With every = 4, calls 1 to 3 return false and call 4 returns true; the count never
        // resets.
        return placed % every == 0;
    }
}
