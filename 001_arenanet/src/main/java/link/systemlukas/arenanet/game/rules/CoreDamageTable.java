package link.systemlukas.arenanet.game.rules;

import java.util.Locale;

/**
 * The core-damage multiplier per held item. Defaults:
 * hand 0.5, wooden 1.0, stone 1.0, golden 1.0, iron 1.5, diamond 2.0,
 * netherite 2.5.
 */
public record CoreDamageTable(double hand,
                              double wooden,
                              double stone,
                              double golden,
                              double iron,
                              double diamond,
                              double netherite) {

    public static CoreDamageTable defaults() {
        return new CoreDamageTable(0.5, 1.0, 1.0, 1.0, 1.5, 2.0, 2.5);
    }

    /**
     * Multiplier for a held item, keyed by its material name. Anything other
     * than a sword, axe, pickaxe or shovel counts as bare hands.
     */
    public double forItem(String materialName) {
        if (materialName == null) return hand;
        String n = materialName.toUpperCase(Locale.ROOT);
        // Only these four suffixes count as tools. A hoe or armour piece such as "DIAMOND_HOE"
        // gets the hand multiplier, 0.5 by default.
        boolean tool = n.endsWith("_SWORD") || n.endsWith("_AXE")
                || n.endsWith("_PICKAXE") || n.endsWith("_SHOVEL");
        if (!tool) return hand;
        // A tool whose tier prefix matches none of these also falls through to the hand
        // multiplier.
        if (n.startsWith("WOODEN_")) return wooden;
        if (n.startsWith("STONE_")) return stone;
        if (n.startsWith("GOLDEN_")) return golden;
        if (n.startsWith("IRON_")) return iron;
        if (n.startsWith("DIAMOND_")) return diamond;
        if (n.startsWith("NETHERITE_")) return netherite;
        return hand;
    }
}
