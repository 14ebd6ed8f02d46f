package link.systemlukas.arenanet.common.scaling;

/** One thing the orchestrator must do; the policy never executes anything itself. */
public sealed interface ScalingAction {
    /** Start {@code count} new arenas. */
    record Start(int count) implements ScalingAction {
    }

    /** Drain this arena. */
    record Drain(String arenaId) implements ScalingAction {
    }

    /** Remove this arena's container: stopped, never came up, or draining for too long. */
    record Remove(String arenaId) implements ScalingAction {
    }
}
