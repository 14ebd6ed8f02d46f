/*
 * Holds the block-state strings used when painting the lobby, including any properties such as
 * orientation, so every part of the build draws from one shared set. The Team enum pairs each
 * team's concrete pad block with its stained-glass block.
 */
package link.systemlukas.arenanet.lobby.world;

/**
 * The lobby's block vocabulary. Every value is a Bukkit block-state string. Use the {@code [k=v]}
 * suffix where a block has orientation and it matters.
 */
public final class Palette {

    // ---- structural ----------------------------------------------------
    public static final String AIR = "minecraft:air";
    /**
     * Three sandstone variants give texture without changing the colour scheme.
     */
    public static final String SAND = "minecraft:smooth_sandstone";
    public static final String SAND_CUT = "minecraft:cut_sandstone";
    public static final String SAND_RAW = "minecraft:sandstone";

    /** Dark stone materials. */
    public static final String BLACK = "minecraft:polished_blackstone";
    public static final String BLACK_BRICK = "minecraft:polished_blackstone_bricks";
    public static final String BLACK_RAW = "minecraft:blackstone";
    public static final String BLACK_WALL = "minecraft:polished_blackstone_wall";
    /**
     * The bottom-half slab state is stated explicitly instead of relying on the block's default.
     */
    public static final String BLACK_SLAB = "minecraft:polished_blackstone_slab[type=bottom]";
    public static final String ORANGE = "minecraft:orange_concrete";
    public static final String GLOW = "minecraft:shroomlight";
    public static final String LANTERN = "minecraft:lantern[hanging=false]";
    public static final String LANTERN_HANGING = "minecraft:lantern[hanging=true]";
    /**
     * This exact string is a key in LobbyBuilder's alias map, so servers that reject it fall back
     * to the alternative chain id listed there.
     */
    public static final String CHAIN = "minecraft:chain[axis=y]";
    public static final String END_ROD_UP = "minecraft:end_rod[facing=up]";
    /**
     * Light block at level 12, a light source with no visible block.
     */
    public static final String LIGHT = "minecraft:light[level=12]";

    // ---- parkour -------------------------------------------------------
    public static final String DEEPSLATE = "minecraft:deepslate";
    public static final String TUFF = "minecraft:tuff";
    public static final String MOSS = "minecraft:moss_block";
    public static final String DIRT = "minecraft:rooted_dirt";
    public static final String GOLD = "minecraft:gold_block";

    // ---- forest --------------------------------------------------------
    public static final String LOG = "minecraft:stripped_dark_oak_log";
    /**
     * persistent=true keeps these leaves from decaying even though no log is nearby.
     */
    public static final String LEAVES = "minecraft:azalea_leaves[persistent=true]";
    public static final String FLOWERING_LEAVES = "minecraft:flowering_azalea_leaves[persistent=true]";

    /** Per-team pad colour (concrete) and stained-glass colour. */
    public enum Team {
        /**
         * Each constant supplies matching concrete and glass colours; MOSS_TEAM is named that way
         * so it does not clash with the MOSS block constant.
         */
        EMBER("minecraft:red_concrete", "minecraft:red_stained_glass"),
        TIDE("minecraft:cyan_concrete", "minecraft:cyan_stained_glass"),
        MOSS_TEAM("minecraft:lime_concrete", "minecraft:lime_stained_glass"),
        SUN("minecraft:yellow_concrete", "minecraft:yellow_stained_glass");

        public final String concrete;
        public final String glass;

        Team(String concrete, String glass) {
            this.concrete = concrete;
            this.glass = glass;
        }
    }

    /**
     * Private constructor: the class only holds constants and is never instantiated.
     */
    private Palette() {}
}
