package link.systemlukas.arenanet.game.mapgen;

import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;

/**
 * Writes blocks straight into a live world with physics off, so candles, lanterns, banners and
 * slabs stay as placed, and counts the blocks it changes. Reads see earlier writes. Server thread
 * only.
 */
public final class Painter {

    private final World world;
    private int changed;

    public Painter(World world) {
        this.world = world;
    }

    public World world() {
        return world;
    }

    public int changed() {
        return changed;
    }

    public Material get(int x, int y, int z) {
        return world.getBlockAt(x, y, z).getType();
    }

    public void set(int x, int y, int z, Material m) {
        world.getBlockAt(x, y, z).setType(m, false);
        changed++;
    }

    public void set(int x, int y, int z, BlockData data) {
        world.getBlockAt(x, y, z).setBlockData(data, false);
        changed++;
    }

    /** The box between two corners, both included. */
    public void fill(int x1, int y1, int z1, int x2, int y2, int z2, Material m) {
        for (int x = Math.min(x1, x2); x <= Math.max(x1, x2); x++) {
            for (int y = Math.min(y1, y2); y <= Math.max(y1, y2); y++) {
                for (int z = Math.min(z1, z2); z <= Math.max(z1, z2); z++) {
                    set(x, y, z, m);
                }
            }
        }
    }

    /** A column from yFrom to yTo, both included. */
    public void column(int x, int yFrom, int yTo, int z, Material m) {
        for (int y = Math.min(yFrom, yTo); y <= Math.max(yFrom, yTo); y++) {
            set(x, y, z, m);
        }
    }

    /** Every cell of one layer with dx² + dz² ≤ r². */
    public void disc(int cx, int y, int cz, double r, Material m) {
        ring(cx, y, cz, -1, r, m, true);
    }

    /** Every cell of one layer whose distance d from the centre has inner ≤ d < outer. */
    public void ring(int cx, int y, int cz, double inner, double outer, Material m) {
        ring(cx, y, cz, inner, outer, m, false);
    }

    private void ring(int cx, int y, int cz, double inner, double outer, Material m, boolean closed) {
        int span = (int) Math.ceil(outer);
        for (int dx = -span; dx <= span; dx++) {
            for (int dz = -span; dz <= span; dz++) {
                double d = Math.sqrt(dx * dx + dz * dz);
                if (d >= inner && (closed ? d <= outer : d < outer)) {
                    set(cx + dx, y, cz + dz, m);
                }
            }
        }
    }
}
