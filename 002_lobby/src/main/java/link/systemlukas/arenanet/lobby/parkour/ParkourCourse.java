package link.systemlukas.arenanet.lobby.parkour;

import java.util.List;

import link.systemlukas.arenanet.lobby.world.Vec3i;

/**
 * The course: a series of checkpoints in order plus the finish. A run starts at the first
 * checkpoint and must reach the finish for a valid time.
 *
 * @param checkpoints targets in course order, the start platform first
 * @param finish      the final platform
 */
public record ParkourCourse(List<Vec3i> checkpoints, Vec3i finish, double hitRadius, double hitHeight) {

    /**
     * Rejects an empty list, so start() and respawn at index 0 always find a platform.
     */
    public ParkourCourse {
        if (checkpoints.isEmpty()) {
            throw new IllegalArgumentException("a course needs a start");
        }
        // The copy after the check makes the list unmodifiable, and List.copyOf also rejects null
        // elements.
        checkpoints = List.copyOf(checkpoints);
    }

    /** The platform on which every run starts. */
    public Vec3i start() {
        return checkpoints.get(0);
    }

    /** Number of checkpoints including the start platform; the finish comes after them. */
    public int targets() {
        return checkpoints.size();
    }

    /**
     * The target at {@code nextIndex} — a checkpoint until they run out, then the finish.
     */
    public Vec3i target(int nextIndex) {
        // Any index at or past the checkpoint count yields the finish, so callers may step one
        // past the last checkpoint.
        return nextIndex < checkpoints.size() ? checkpoints.get(nextIndex) : finish;
    }

    /**
     * Whether the position touches the goal platform: horizontally within the radius and
     * vertically between slightly below the platform (step-in tolerance) and the cylinder height.
     */
    public boolean touches(Vec3i target, double px, double py, double pz) {
        // dy is measured from the top face of the block, where a player stands. With a block at
        // y=64, standing at 65.0 gives dy 0, and down to 64.4 still counts.
        double dy = py - (target.y() + 1);
        return target.horizontalDistance(px, pz) <= hitRadius
                && dy >= -0.6 && dy <= hitHeight;
    }
}
