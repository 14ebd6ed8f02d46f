package link.systemlukas.arenanet.game.build;

import java.util.HashSet;
import java.util.Set;

/**
 * Where players may build in a match: inside the build heights and the square zone of the start
 * radius, never on reserved cells. Only blocks that players placed may be broken again.
 */
public final class BlockRules {

    public enum Denial { NONE, PROTECTED, OUT_OF_BOUNDS }

    private final int minY;
    private final int maxY;
    private final double centerX;
    private final double centerZ;
    private final double radius;
    private final Set<Long> reserved = new HashSet<>();
    private final Set<Long> placed = new HashSet<>();

    public BlockRules(int minY, int maxY, double centerX, double centerZ, double radius) {
        this.minY = minY;
        this.maxY = maxY;
        this.centerX = centerX;
        this.centerZ = centerZ;
        this.radius = radius;
    }

    /** One long per cell: 26 bits each for x and z, 12 for y. */
    public static long key(int x, int y, int z) {
        return ((long) (x & 0x3FFFFFF) << 38) | ((long) (z & 0x3FFFFFF) << 12) | (y & 0xFFF);
    }

    public void reserve(int x, int y, int z) {
        reserved.add(key(x, y, z));
    }

    public Denial checkPlace(int x, int y, int z) {
        if (reserved.contains(key(x, y, z))) return Denial.PROTECTED;
        // The zone is a square of half edge radius around the centre, measured to the block centre.
        if (y < minY || y > maxY || Math.abs(x + 0.5 - centerX) > radius || Math.abs(z + 0.5 - centerZ) > radius) {
            return Denial.OUT_OF_BOUNDS;
        }
        return Denial.NONE;
    }

    public void placed(int x, int y, int z) {
        placed.add(key(x, y, z));
    }

    public boolean breakable(int x, int y, int z) {
        return placed.contains(key(x, y, z));
    }

    public void removed(int x, int y, int z) {
        placed.remove(key(x, y, z));
    }
}
