package link.systemlukas.arenanet.game.lifecycle;

/**
 * The order the arena tears itself down in.
 *
 * <p>Deleting the world directory cannot be undone, so it comes only after players are evacuated,
 * the session is released and the world is unloaded.
 *
 * <p>This is a checklist: only the step that is due can be completed, so the ordering cannot
 * drift.
 */
public final class ResetSequence {

    public enum Step {
        EVACUATE_PLAYERS,
        RELEASE_SESSION,
        UNLOAD_WORLD,
        DELETE_WORLD_DIRECTORY,
        REPORT_WAITING
    }

    /**
     * Index of the next due step; it only ever grows.
     */
    private int next;

    /** Returns true if {@code step} is exactly what must happen now, and records it if so. */
    public boolean complete(Step step) {
        // Steps complete only in enum order; an out-of-order step returns false and changes
        // nothing, so reordering the constants reorders the teardown.
        if (next >= Step.values().length || step != Step.values()[next]) return false;
        next++;
        return true;
    }

    public Step expected() {
        // Null once every step is done.
        return next >= Step.values().length ? null : Step.values()[next];
    }

    public boolean finished() {
        return next == Step.values().length;
    }
}
