// Stand-in: the materials ArenaNet names, with what the stand-in needs to know of each.
package org.bukkit;

import java.util.Locale;

import org.bukkit.block.data.BlockData;

import link.systemlukas.arenanet.stub.paper.StateData;

public enum Material {
    AIR(0), ANVIL(K.BLOCK | K.USABLE), BARRIER(K.BLOCK), BEACON(K.BLOCK | K.USABLE),
    BLACKSTONE(K.BLOCK | K.OCCLUDING), BLACKSTONE_WALL(K.BLOCK), BLAST_FURNACE(K.BLOCK | K.OCCLUDING | K.USABLE),
    BLAZE_ROD(0), BRICK(0), BUCKET(0), CALCITE(K.BLOCK | K.OCCLUDING), CHAIN(K.BLOCK), CHAINMAIL_BOOTS(0),
    CHAINMAIL_CHESTPLATE(0), CHAINMAIL_HELMET(0), CHAINMAIL_LEGGINGS(0),
    CHISELED_POLISHED_BLACKSTONE(K.BLOCK | K.OCCLUDING), CHISELED_QUARTZ_BLOCK(K.BLOCK | K.OCCLUDING),
    COBBLED_DEEPSLATE(K.BLOCK | K.OCCLUDING), COPPER_INGOT(0), CRYING_OBSIDIAN(K.BLOCK | K.OCCLUDING),
    DEEPSLATE(K.BLOCK | K.OCCLUDING), DEEPSLATE_TILES(K.BLOCK | K.OCCLUDING), DIAMOND_AXE(0), DIAMOND_BOOTS(0),
    DIAMOND_CHESTPLATE(0), DIAMOND_HELMET(0), DIAMOND_LEGGINGS(0), DIAMOND_PICKAXE(0), DIAMOND_SWORD(0),
    ECHO_SHARD(0), ENDER_PEARL(0), END_ROD(K.BLOCK), FEATHER(0), FIREWORK_ROCKET(0), FLOWERING_AZALEA(K.BLOCK),
    GILDED_BLACKSTONE(K.BLOCK | K.OCCLUDING), GLISTERING_MELON_SLICE(0), GOLDEN_APPLE(0), GOLDEN_AXE(0),
    GOLDEN_PICKAXE(0), GOLDEN_SWORD(0), GOLD_BLOCK(K.BLOCK | K.OCCLUDING), GRAY_STAINED_GLASS_PANE(K.BLOCK),
    IRON_AXE(0), IRON_BOOTS(0), IRON_CHESTPLATE(0), IRON_HELMET(0), IRON_LEGGINGS(0), IRON_PICKAXE(0),
    IRON_SWORD(0), LANTERN(K.BLOCK), LAVA_BUCKET(0), LEATHER_BOOTS(0), LEATHER_CHESTPLATE(0), LEATHER_HELMET(0),
    LEATHER_LEGGINGS(0), LIGHTNING_ROD(K.BLOCK), LIGHT_BLUE_BANNER(K.BLOCK),
    LIGHT_BLUE_CONCRETE(K.BLOCK | K.OCCLUDING), LIGHT_BLUE_STAINED_GLASS(K.BLOCK),
    LIGHT_BLUE_TERRACOTTA(K.BLOCK | K.OCCLUDING), LIGHT_BLUE_WOOL(K.BLOCK | K.OCCLUDING), LIME_BANNER(K.BLOCK),
    LIME_CONCRETE(K.BLOCK | K.OCCLUDING), LIME_STAINED_GLASS(K.BLOCK), LIME_TERRACOTTA(K.BLOCK | K.OCCLUDING),
    LIME_WOOL(K.BLOCK | K.OCCLUDING), LODESTONE(K.BLOCK | K.OCCLUDING), MAGMA_BLOCK(K.BLOCK | K.OCCLUDING),
    MOSS_BLOCK(K.BLOCK | K.OCCLUDING), MOSS_CARPET(K.BLOCK), NETHERITE_AXE(0), NETHERITE_PICKAXE(0),
    NETHERITE_SWORD(0), NETHER_STAR(0), ORANGE_BANNER(K.BLOCK), ORANGE_CONCRETE(K.BLOCK | K.OCCLUDING),
    ORANGE_STAINED_GLASS(K.BLOCK), ORANGE_TERRACOTTA(K.BLOCK | K.OCCLUDING), ORANGE_WOOL(K.BLOCK | K.OCCLUDING),
    POLISHED_ANDESITE(K.BLOCK | K.OCCLUDING), POLISHED_BLACKSTONE(K.BLOCK | K.OCCLUDING),
    POLISHED_BLACKSTONE_BRICKS(K.BLOCK | K.OCCLUDING), POLISHED_BLACKSTONE_BRICK_SLAB(K.BLOCK),
    POLISHED_BLACKSTONE_BRICK_WALL(K.BLOCK), POLISHED_BLACKSTONE_WALL(K.BLOCK),
    POLISHED_DEEPSLATE(K.BLOCK | K.OCCLUDING), PRISMARINE_CRYSTALS(0), QUARTZ_BRICKS(K.BLOCK | K.OCCLUDING),
    QUARTZ_PILLAR(K.BLOCK | K.OCCLUDING), RAW_COPPER_BLOCK(K.BLOCK | K.OCCLUDING), RED_DYE(0),
    SEA_LANTERN(K.BLOCK | K.OCCLUDING), SHIELD(0), SMOOTH_QUARTZ(K.BLOCK | K.OCCLUDING), SOUL_LANTERN(K.BLOCK),
    STONE_AXE(0), STONE_BRICKS(K.BLOCK | K.OCCLUDING), STONE_BRICK_WALL(K.BLOCK), STONE_PICKAXE(0),
    STONE_SWORD(0), TRIPWIRE_HOOK(K.BLOCK), TUFF(K.BLOCK | K.OCCLUDING), WATER_BUCKET(0),
    WAXED_CUT_COPPER(K.BLOCK | K.OCCLUDING), WHITE_CANDLE(K.BLOCK), WOODEN_AXE(0), WOODEN_PICKAXE(0),
    WOODEN_SWORD(0), YELLOW_BANNER(K.BLOCK), YELLOW_CONCRETE(K.BLOCK | K.OCCLUDING),
    YELLOW_STAINED_GLASS(K.BLOCK), YELLOW_TERRACOTTA(K.BLOCK | K.OCCLUDING), YELLOW_WOOL(K.BLOCK | K.OCCLUDING);

    private interface K {
        int BLOCK = 1;
        int OCCLUDING = 2;
        int USABLE = 4;
    }

    private final int flags;

    Material(int flags) {
        this.flags = flags;
    }

    /** The material for a name such as "stone_bricks" or "minecraft:stone_bricks", or null. */
    public static Material matchMaterial(String name) {
        String n = name.trim().toUpperCase(Locale.ROOT).replace("MINECRAFT:", "").replace(' ', '_');
        try {
            return valueOf(n);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public boolean isAir() { return this == AIR; }

    public boolean isBlock() { return (flags & K.BLOCK) != 0; }

    public boolean isItem() { return this != AIR; }

    public boolean isSolid() { return isBlock(); }

    public boolean isOccluding() { return (flags & K.OCCLUDING) != 0; }

    /** Blocks a right click uses (chests, furnaces, anvils...). */
    public boolean isInteractable() { return (flags & K.USABLE) != 0; }

    public int getMaxStackSize() {
        String n = name();
        if (n.endsWith("_SWORD") || n.endsWith("_AXE") || n.endsWith("_PICKAXE") || n.endsWith("_HELMET")
                || n.endsWith("_CHESTPLATE") || n.endsWith("_LEGGINGS") || n.endsWith("_BOOTS")
                || n.endsWith("BUCKET") && this != BUCKET || this == SHIELD) return 1;
        return n.endsWith("_BANNER") || this == ENDER_PEARL || this == BUCKET ? 16 : 64;
    }

    public NamespacedKey getKey() { return NamespacedKey.minecraft(name().toLowerCase(Locale.ROOT)); }

    public BlockData createBlockData() { return StateData.of(this); }
}
