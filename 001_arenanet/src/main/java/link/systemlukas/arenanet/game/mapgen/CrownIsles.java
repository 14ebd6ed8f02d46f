/*
 * Paints the four-team daylight clash map: a team island 58 blocks out at each compass point
 * facing the origin, a crown island there with four relic generators, four bridges and eight sky
 * fragments. The order of the calls matters, because the shared Random in ip (seed 4040) is drawn
 * in sequence and later pieces overwrite earlier blocks.
 */
package link.systemlukas.arenanet.game.mapgen;

import link.systemlukas.arenanet.game.map.MapDraft;
import link.systemlukas.arenanet.game.map.Pos;
import link.systemlukas.arenanet.game.model.TeamColor;

import org.bukkit.Material;

public final class CrownIsles implements MapBuilder {

    @Override public String name() { return "crown-isles"; }
    @Override public String summary() { return "4 teams, clash, daylight, crown island in the centre"; }

    @Override
    public MapDraft build(Painter p) {
        MapStyle style = MapStyle.crown();
        IslandPainter ip = new IslandPainter(p, style, 4040L);
        MapDraft draft = new MapDraft(name()).display("Crown Isles", "ArenaNet")
                .modes("clash").timeOfDay(5500)
                .buildLimits(40, 112, 30)
                .zone(Pos.of(0, IslandPainter.BASE_Y, 0), 92)
                .spectator(new Pos(0.5, IslandPainter.BASE_Y + 34, 0.5, 0, 40));

        // Four team islands at the compass points, facing the centre.
        TeamIsland.build(ip, draft, new IslandPainter.Frame(-58, 0, 1, 0), TeamColor.EMBER, 101L); // west
        // With uz = 1, local (u, v) maps to world (-v, -58 + u), so +u runs south toward the
        // centre.
        TeamIsland.build(ip, draft, new IslandPainter.Frame(0, -58, 0, 1), TeamColor.TIDE, 202L);  // north
        TeamIsland.build(ip, draft, new IslandPainter.Frame(58, 0, -1, 0), TeamColor.MOSS, 303L);  // east
        TeamIsland.build(ip, draft, new IslandPainter.Frame(0, 58, 0, -1), TeamColor.SUN, 404L);   // south

        // Central crown island holding the relics.
        crown(ip, p, draft, style);

        // Four bridges converge on the crown; each lane in its team's colour.
        ip.bridge(true, 0, -43, -12, TeamColor.EMBER, TeamColor.EMBER);
        // With alongX false, the deck runs along z at x = 0, from z -43 to -12.
        ip.bridge(false, 0, -43, -12, TeamColor.TIDE, TeamColor.TIDE);
        ip.bridge(true, 0, 43, 12, TeamColor.MOSS, TeamColor.MOSS);
        ip.bridge(false, 0, 43, 12, TeamColor.SUN, TeamColor.SUN);

        int[][] fragments = {{-38, 74, -38, 4}, {38, 74, -38, 4}, {38, 54, 38, 5},
                {-38, 54, 38, 5}, {0, 88, 0, 4}, {0, 46, 0, 5}, {-80, 70, 30, 3}, {80, 70, -30, 3}};
        for (int[] f : fragments) {
            ip.fragment(f[0], f[1], f[2], f[3]);
        }

        p.world().setSpawnLocation(0, IslandPainter.BASE_Y + 2, 0);
        return draft;
    }

    private void crown(IslandPainter ip, Painter p, MapDraft draft, MapStyle style) {
        int y = IslandPainter.BASE_Y;
        ip.island(0, 0, 13, 13, 505L);
        // This call must follow island because it only converts blocks that already match the
        // style's top blocks.
        ip.greenery(0, 0, 10, 506L);
        p.ring(0, y, 0, 10.0, 11.0, Material.YELLOW_CONCRETE);

        // Stepped ziggurat with a gold spire.
        p.fill(-4, y + 1, -4, 4, y + 1, 4, style.relicBase());
        // The layers shrink one block per side, from 9x9 to 7x7 to 5x5. The fills at y + 1 also
        // cover any azalea or carpet that greenery left there.
        p.fill(-3, y + 2, -3, 3, y + 2, 3, style.relicTrim());
        p.fill(-2, y + 3, -2, 2, y + 3, 2, style.relicBase());
        p.set(0, y + 4, 0, Material.GOLD_BLOCK);
        p.set(0, y + 5, 0, Material.SEA_LANTERN);
        p.set(0, y + 6, 0, Material.END_ROD);

        // Four corner pillars with gold and lightning-rod caps fence the spire.
        for (int sx = -3; sx <= 3; sx += 6) {
            // Stepping -3 to 3 by 6 gives the corners (±3, ±3), which stand on the 7x7 step just
            // outside the 5x5 layer.
            for (int sz = -3; sz <= 3; sz += 6) {
                p.column(sx, y + 3, y + 8, sz, style.relicTrim());
                p.set(sx, y + 9, sz, Material.GOLD_BLOCK);
                p.set(sx, y + 10, sz, Material.LIGHTNING_ROD);
            }
        }

        // Four objectives at the quarters just off the centre.
        draft.addRelic(ip.generator(7, 7, Material.GOLD_BLOCK));
        // The pads at (±7, ±7) lie about 9.9 blocks out, and each stand returned sits at y 65 on
        // the pedestal.
        draft.addRelic(ip.generator(-7, 7, Material.GOLD_BLOCK));
        draft.addRelic(ip.generator(7, -7, Material.GOLD_BLOCK));
        draft.addRelic(ip.generator(-7, -7, Material.GOLD_BLOCK));
        // This runs after island so the downward scan from y 62 meets the finished underside. With
        // i = 1 and no jitter, the lamp lands at (5, 9).
        ip.hangings(0, 0, 13, 6, 507L);
    }
}
