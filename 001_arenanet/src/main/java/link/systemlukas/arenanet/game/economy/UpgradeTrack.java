package link.systemlukas.arenanet.game.economy;

import java.util.List;

/**
 * One purchasable track: an ordered sequence of levels, each with a price and the stat value it
 * grants.
 *
 * @param kind        which stat this raises
 * @param displayName operator-facing track name
 * @param levels      level 1..n; index 0 is the cost of going from stock to level 1
 */
public record UpgradeTrack(UpgradeKind kind, String displayName, List<Level> levels) {

    /**
     * @param price the cost of reaching this level from the previous one
     * @param value the stat value granted at this level
     */
    public record Level(Price price, double value) {
    }

    public UpgradeTrack {
        if (levels.isEmpty()) {
            throw new IllegalArgumentException("an upgrade needs at least one level");
        }
        // The copy makes the track immutable, so later changes to the caller's list do not reach
        // it.
        levels = List.copyOf(levels);
    }

    /** The maximum level a player can reach on this track. */
    public int maxLevel() {
        return levels.size();
    }

    /** The price of the level after {@code current}, or {@code null} when maxed. */
    public Price priceOfNext(int current) {
        // The index equals the current level, so level 0 returns the price of level 1. current
        // must be 0 or more.
        return current >= levels.size() ? null : levels.get(current).price();
    }

    /** The stat value at a level; 0 at level 0 or below, capped at the top level. */
    public double valueAt(int level) {
        if (level <= 0) {
            return 0;
        }
        // With 3 levels, valueAt(2) reads index 1 and valueAt(7) is clamped to index 2, the top
        // level.
        return levels.get(Math.min(level, levels.size()) - 1).value();
    }
}
