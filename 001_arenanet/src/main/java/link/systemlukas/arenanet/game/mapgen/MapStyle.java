/*
 * An immutable palette of fifteen block materials, each named for the part of a generated map it
 * fills. The two factory methods return fixed palettes. Because a record binds constructor
 * arguments by position, changing a component's order shifts every palette.
 */
package link.systemlukas.arenanet.game.mapgen;

import org.bukkit.Material;

/**
 * The block palette a generated map is built from.
 */
public record MapStyle(
        Material top,
        Material top2,
        Material rim,
        Material body,
        Material deep,
        Material vein,
        Material path,
        Material pathEdge,
        Material pillar,
        Material rail,
        Material light,
        Material hangLight,
        Material relicBase,
        Material relicTrim,
        Material greenery
) {
    /** Blackstone and deepslate with magma veins and soul lanterns. */
    public static MapStyle cinder() {
        // A dark palette in which path reuses the top2 brick and rail is a blackstone wall.
        // greenery is AIR here, unlike the moss that crown uses.
        return new MapStyle(
                Material.POLISHED_BLACKSTONE,
                Material.POLISHED_BLACKSTONE_BRICKS,
                Material.DEEPSLATE_TILES,
                Material.BLACKSTONE,
                Material.COBBLED_DEEPSLATE,
                Material.MAGMA_BLOCK,
                Material.POLISHED_BLACKSTONE_BRICKS,
                Material.DEEPSLATE_TILES,
                Material.POLISHED_BLACKSTONE_BRICK_WALL,
                Material.BLACKSTONE_WALL,
                Material.SEA_LANTERN,
                Material.SOUL_LANTERN,
                Material.GILDED_BLACKSTONE,
                Material.CHISELED_POLISHED_BLACKSTONE,
                Material.AIR);
    }

    /** Pale calcite and quartz over tuff, with moss. */
    public static MapStyle crown() {
        // A pale palette in which pillar and rail are the same stone brick wall, and vein and
        // greenery are both moss blocks.
        return new MapStyle(
                Material.CALCITE,
                Material.QUARTZ_BRICKS,
                Material.SMOOTH_QUARTZ,
                Material.TUFF,
                Material.DEEPSLATE,
                Material.MOSS_BLOCK,
                Material.STONE_BRICKS,
                Material.POLISHED_ANDESITE,
                Material.STONE_BRICK_WALL,
                Material.STONE_BRICK_WALL,
                Material.SEA_LANTERN,
                Material.LANTERN,
                Material.CHISELED_QUARTZ_BLOCK,
                Material.QUARTZ_PILLAR,
                Material.MOSS_BLOCK);
    }
}
