/*
 * Builds the Crown Isles map into a world in a temporary directory and checks two sky fragments.
 * Each must stop at its top block, with the hang light directly on its centre and only air above.
 */
package link.systemlukas.arenanet.game.mapgen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.bukkit.Server;
import org.bukkit.World;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CrownIslesTest {

    @Test
    void skyFragmentsEndAtTheirTopLayerWithTheLightSittingOnIt(@TempDir Path dir) {
        Painter p = new Painter(new World(new Server(dir.toFile(), 0, 1), "crown", dir.toFile(), null));
        new CrownIsles().build(p);
        MapStyle style = MapStyle.crown();
        // Each row is x, top y, z and the half-width of the square checked above that top.
        for (int[] f : new int[][] {{-38, 74, -38, 4}, {80, 70, -30, 3}}) {
            assertEquals(style.top(), p.get(f[0], f[1], f[2]));
            assertEquals(style.hangLight(), p.get(f[0], f[1] + 1, f[2]));
            for (int dx = -f[3]; dx <= f[3]; dx++) {
                for (int dz = -f[3]; dz <= f[3]; dz++) {
                    // The centre column starts one block higher because the light sits at top y
                    // plus 1; everything else up to three blocks above the top must be air.
                    for (int y = f[1] + (dx == 0 && dz == 0 ? 2 : 1); y <= f[1] + 3; y++) {
                        assertTrue(p.get(f[0] + dx, y, f[2] + dz).isAir(), "above the top at " + dx + " " + y + " " + dz);
                    }
                }
            }
        }
    }
}
