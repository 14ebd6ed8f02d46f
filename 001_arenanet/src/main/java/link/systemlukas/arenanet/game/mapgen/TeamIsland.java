package link.systemlukas.arenanet.game.mapgen;

import link.systemlukas.arenanet.game.map.MapDraft;
import link.systemlukas.arenanet.game.model.TeamColor;

import org.bukkit.Material;
import org.bukkit.block.BlockFace;

/**
 * One team base: the island, the core, four spawns, two copper generators, the
 * field terminal, two towers, lamp posts and team banners, laid out in the
 * given frame.
 */
final class TeamIsland {
    /** Island radius. */
    static final int RADIUS = 16;

    private TeamIsland() {
    }

    /**
     * Each point is given as a pair of frame offsets. f.x and f.z must receive the same pair, or
     * the point lands elsewhere.
     */
    static void build(IslandPainter ip, MapDraft draft, IslandPainter.Frame f,
                      TeamColor team, long seed) {
        // RADIUS bounds the island and the hangings. Greenery stays 3 inside it.
        ip.island(f.cx(), f.cz(), RADIUS, 15, seed);
        ip.greenery(f.cx(), f.cz(), RADIUS - 3, seed + 1);

        // Core, offset -8 in the frame.
        draft.core(team, ip.core(f, -8, team));

        // Four spawns around the core, all facing forward.
        final float yaw = f.yawForward();
        // The spawns come in pairs mirrored on the second offset: plus or minus 4, then plus or
        // minus 7.
        draft.addSpawn(team, ip.spawn(f.x(3, -4), f.z(3, -4), team, yaw));
        draft.addSpawn(team, ip.spawn(f.x(3, 4), f.z(3, 4), team, yaw));
        draft.addSpawn(team, ip.spawn(f.x(-1, -7), f.z(-1, -7), team, yaw));
        draft.addSpawn(team, ip.spawn(f.x(-1, 7), f.z(-1, 7), team, yaw));

        // The two team copper generators.
        draft.addGenerator(team, ip.generator(f.x(0, -9), f.z(0, -9), Material.RAW_COPPER_BLOCK));
        draft.addGenerator(team, ip.generator(f.x(0, 9), f.z(0, 9), Material.RAW_COPPER_BLOCK));

        // Field terminal.
        draft.addTerminal(team, ip.terminal(f.x(6, 0), f.z(6, 0)));

        // Towers, lamp posts and team banners.
        ip.tower(f.x(13, -5), f.z(13, -5), team);
        ip.tower(f.x(13, 4), f.z(13, 4), team);
        ip.lampPost(f.x(-12, -6), f.z(-12, -6), 3);
        ip.lampPost(f.x(-12, 6), f.z(-12, 6), 3);
        ip.lampPost(f.x(2, -12), f.z(2, -12), 3);
        ip.lampPost(f.x(2, 12), f.z(2, 12), 3);
        BlockFace face = faceOf(f);
        ip.banner(f.x(-12, -2), f.z(-12, -2), team, face);
        ip.banner(f.x(-12, 2), f.z(-12, 2), team, face);

        ip.hangings(f.cx(), f.cz(), RADIUS, 6, seed + 2);
    }

    /** Cardinal facing for frame u-axis. */
    private static BlockFace faceOf(IslandPainter.Frame f) {
        // The sign of ux decides between east and west. When ux is 0, uz decides, and a zero uz
        // also yields NORTH.
        if (f.ux() > 0) {
            return BlockFace.EAST;
        }
        if (f.ux() < 0) {
            return BlockFace.WEST;
        }
        return f.uz() > 0 ? BlockFace.SOUTH : BlockFace.NORTH;
    }
}
