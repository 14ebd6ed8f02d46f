/*
 * Defines four armour tiers, each with a rank, a display label and a material-name prefix.
 * improves compares ranks, and byId resolves a text id to a tier.
 */
package link.systemlukas.arenanet.game.economy;

import java.util.Locale;
import java.util.Optional;

/**
 * The armour tiers, ranked by level.
 */
public enum ArmorTier {
    LEATHER(0, "Leather", "LEATHER"),
    CHAINMAIL(1, "Chainmail", "CHAINMAIL"),
    IRON(2, "Iron", "IRON"),
    DIAMOND(3, "Diamond", "DIAMOND");

    private final int level;
    private final String displayName;
    private final String materialPrefix;

    ArmorTier(int level, String displayName, String materialPrefix) {
        this.level = level;
        this.displayName = displayName;
        this.materialPrefix = materialPrefix;
    }

    /** Rank, higher is better. */
    public int level() {
        return level;
    }

    public String displayName() {
        return displayName;
    }

    /** e.g. {@code DIAMOND_CHESTPLATE}. */
    public String materialPrefix() {
        return materialPrefix;
    }

    /** True if this tier is strictly better than the owned one. */
    public boolean improves(ArmorTier owned) {
        // The comparison is strictly greater, so buying the tier already owned does not count:
        // IRON.improves(IRON) is false.
        return level > owned.level;
    }

    public static Optional<ArmorTier> byId(String id) {
        if (id == null) {
            return Optional.empty();
        }
        for (ArmorTier t : values()) {
            // Matches the constant name, not the prefix, after trimming and upper-casing, so "
            // iron " finds IRON.
            if (t.name().equals(id.trim().toUpperCase(Locale.ROOT))) {
                return Optional.of(t);
            }
        }
        return Optional.empty();
    }
}
