package link.systemlukas.arenanet.lobby.world;

/** An integer block position. */
public record Vec3i(int x, int y, int z) {

    public Vec3i add(int dx, int dy, int dz) {
        return new Vec3i(x + dx, y + dy, z + dz);
    }

    /** Horizontal distance from a position to the centre of this block. */
    public double horizontalDistance(double px, double pz) {
        return Math.hypot(px - (x + 0.5), pz - (z + 0.5));
    }
}
