package link.systemlukas.arenanet.game.mapgen;

import link.systemlukas.arenanet.game.map.MapDraft;

import org.bukkit.Material;

/**
 * The central island: a stepped relic plinth inside a yellow ring, two relic
 * generators north and south of it, and lamp posts on both sides.
 */
final class RelicIsland {
    private RelicIsland() {
    }

    static void build(IslandPainter ip, Painter p, MapDraft draft, MapStyle style,
                      int cx, int cz, int radius, long seed) {
        // Everything here is placed relative to a fixed surface level of 64.
        int y = IslandPainter.BASE_Y;
        ip.island(cx, cz, radius, 12, seed);
        ip.greenery(cx, cz, radius - 3, seed + 1);
        // A one-block band from radius - 3 to radius - 2, matching the greenery bound.
        p.ring(cx, y, cz, radius - 3.0, radius - 2.0, Material.YELLOW_CONCRETE);

        // Stepped plinth topped by a column with gold, a lantern and end rods.
        p.fill(cx - 3, y + 1, cz - 3, cx + 3, y + 1, cz + 3, style.relicBase());
        p.fill(cx - 2, y + 2, cz - 2, cx + 2, y + 2, cz + 2, style.relicTrim());
        p.fill(cx - 1, y + 3, cz - 1, cx + 1, y + 3, cz + 1, style.relicBase());
        p.column(cx, y + 4, y + 9, cz, style.relicTrim());
        // Placed after the column, so these replace trim blocks inside it. The lantern sits just
        // above the column top at y + 9.
        p.set(cx, y + 6, cz, Material.GOLD_BLOCK);
        p.set(cx, y + 8, cz, Material.GOLD_BLOCK);
        p.set(cx, y + 10, cz, Material.SEA_LANTERN);
        p.set(cx, y + 11, cz, Material.END_ROD);
        p.set(cx, y + 12, cz, Material.END_ROD);

        // Four lit pillars on the corners of the plinth.
        for (int sx = -3; sx <= 3; sx += 6) {
            for (int sz = -3; sz <= 3; sz += 6) {
                p.column(cx + sx, y + 2, y + 4, cz + sz, style.pillar());
                p.set(cx + sx, y + 5, cz + sz, style.light());
            }
        }

        // Relic generators north and south of the plinth.
        draft.addRelic(ip.generator(cx, cz - 7, Material.GOLD_BLOCK));
        draft.addRelic(ip.generator(cx, cz + 7, Material.GOLD_BLOCK));

        // Lamp posts on the west and east sides.
        ip.lampPost(cx - 8, cz - 3, 3);
        ip.lampPost(cx - 8, cz + 3, 3);
        ip.lampPost(cx + 8, cz - 3, 3);
        ip.lampPost(cx + 8, cz + 3, 3);

        ip.hangings(cx, cz, radius, 5, seed + 2);
    }
}
