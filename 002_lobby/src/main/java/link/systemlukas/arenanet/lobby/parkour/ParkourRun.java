package link.systemlukas.arenanet.lobby.parkour;

import java.util.function.LongSupplier;

import link.systemlukas.arenanet.lobby.world.Vec3i;

/**
 * The logic of a single run in the jump-and-run — independent of Bukkit, thus directly
 * testable. {@link #update} evaluates each move: reaching the next platform counts as a
 * checkpoint or finish.
 *
 * <p>All times run on the injected millisecond clock of the caller.</p>
 */
public final class ParkourRun {

    /** Result of an evaluated move. */
    public sealed interface Progress {
        record None() implements Progress {}

        record Checkpoint(int index, long splitMillis) implements Progress {}

        record Finished(long totalMillis) implements Progress {}
    }

    /**
     * A single shared instance, since None carries no state.
     */
    private static final Progress NONE = new Progress.None();

    private final ParkourCourse course;
    private final LongSupplier clock;
    private final long startedAt;

    /**
     * Starts at 1 because the run begins on the start platform. The first target is checkpoint 1,
     * or the finish when the course has only the start.
     */
    private int next = 1; // index of the next target within course.target(...)
    private int lastReached = 0; // last passed checkpoint (0 = start platform)
    private int falls;
    private boolean finished;
    private long finishedAt;

    public ParkourRun(ParkourCourse course, LongSupplier clockMillis) {
        this.course = course;
        this.clock = clockMillis;
        // The clock starts when the run object is created, not on the first move.
        this.startedAt = clockMillis.getAsLong();
    }

    /** The current run time — frozen after finish. */
    public long elapsedMillis() {
        return (finished ? finishedAt : clock.getAsLong()) - startedAt;
    }

    public boolean finished() {
        return finished;
    }

    public int falls() {
        return falls;
    }

    /** Index of the last passed checkpoint (0 = start block). */
    public int lastCheckpoint() {
        return lastReached;
    }

    /** Number of checkpoints reached so far — same value as {@link #lastCheckpoint()}. */
    public int checkpointsReached() {
        return lastReached;
    }

    /** Number of checkpoints without the start platform — the denominator for the progress display. */
    public int checkpointsTotal() {
        // With 5 checkpoints including the start this gives 4, matching the reported checkpoint
        // indexes 1..4.
        return course.targets() - 1;
    }

    /** Respawn point after a fall — the last checkpoint. */
    public Vec3i respawn() {
        return course.checkpoints().get(lastReached);
    }

    /**
     * Evaluates a move to {@code (x, y, z)}: it checks whether the targeted platform is touched.
     */
    public Progress update(double x, double y, double z) {
        // After the finish every move yields None, so Finished is reported once and elapsedMillis
        // stays frozen.
        if (finished) {
            return NONE;
        }
        Vec3i target = course.target(next);
        if (!course.touches(target, x, y, z)) {
            return NONE;
        }
        long now = clock.getAsLong();
        // next reaches targets() only after the last checkpoint was passed, so the target just
        // touched was the finish.
        if (next >= course.targets()) { // finish reached
            finished = true;
            finishedAt = now;
            return new Progress.Finished(now - startedAt);
        }
        // lastReached stays next - 1 while running, so respawn() always points at the platform
        // before the current target.
        lastReached = next;
        next++;
        return new Progress.Checkpoint(lastReached, now - startedAt);
    }

    /**
     * Registers a fall and returns the respawn point — the time keeps running.
     */
    public Vec3i fell() {
        falls++;
        return respawn();
    }

    /** Whether the given finish time sets a new personal best. */
    public static boolean isPersonalBest(long previousBest, long time) {
        // A non-positive time never counts. A previous best of 0 or less means no entry, so any
        // positive time wins. With previous 40000, a time of 42000 or an equal 40000 is not a new
        // best.
        return time > 0 && (previousBest <= 0 || time < previousBest);
    }
}
