/*
 * Paints the two-team dusk map, with team islands at x = -62 and x = 62 facing a central relic
 * island, two bridges and eight sky fragments, and returns the draft of modes, limits, zone and
 * view. The shared Random in ip, seeded 2026, is drawn in call order, so reordering the calls
 * reshapes the terrain.
 */
package link.systemlukas.arenanet.game.mapgen;

import link.systemlukas.arenanet.game.map.MapDraft;
import link.systemlukas.arenanet.game.map.Pos;
import link.systemlukas.arenanet.game.model.TeamColor;

public final class CinderIsles implements MapBuilder {

    @Override public String name() { return "cinder-isles"; }
    @Override public String summary() { return "2 teams, duo and squad, dusk, relic island in the centre"; }

    @Override
    public MapDraft build(Painter p) {
        MapStyle style = MapStyle.cinder();
        IslandPainter ip = new IslandPainter(p, style, 2026L);
        MapDraft draft = new MapDraft(name()).display("Cinder Isles", "ArenaNet")
                .modes("duo", "squad").timeOfDay(12600)
                .buildLimits(40, 112, 30)
                .zone(Pos.of(0, IslandPainter.BASE_Y, 0), 100)
                .spectator(new Pos(0.5, IslandPainter.BASE_Y + 34, 0.5, 0, 40));

        // With ux = 1, local (u, v) maps to world (-62 + u, v), so +u points at the centre.
        TeamIsland.build(ip, draft, new IslandPainter.Frame(-62, 0, 1, 0), TeamColor.EMBER, 11L);
        TeamIsland.build(ip, draft, new IslandPainter.Frame(62, 0, -1, 0), TeamColor.TIDE, 22L);
        RelicIsland.build(ip, p, draft, style, 0, 0, 11, 33L);

        // The deck spans x -47 to -10 over z -2 to 2, all EMBER because a equals b, and it
        // overwrites island blocks it crosses.
        ip.bridge(true, 0, -47, -10, TeamColor.EMBER, TeamColor.EMBER);
        ip.bridge(true, 0, 47, 10, TeamColor.TIDE, TeamColor.TIDE);

        // Floating rock fragments scattered around the sky between the islands.
        int[][] fragments = {{-36, 74, -30, 4}, {36, 74, 30, 4}, {-30, 54, 34, 5},
                {30, 54, -34, 5}, {0, 86, -42, 4}, {0, 50, 44, 4}, {-84, 68, 18, 3}, {84, 68, -18, 3}};
        for (int[] f : fragments) {
            // Each row is {x, top y, z, r}, so {-36, 74, -30, 4} fills y 68 to 74 and puts a light
            // at y 75.
            ip.fragment(f[0], f[1], f[2], f[3]);
        }

        p.world().setSpawnLocation(0, IslandPainter.BASE_Y + 2, 0);
        return draft;
    }
}
