package link.systemlukas.arenanet.lobby.data;

import link.systemlukas.arenanet.protocol.GameMode;
import link.systemlukas.arenanet.protocol.Messages;

/**
 * Estimates the wait for a new player in a mode's queue: the time until enough players are there
 * (a partial match starts once the oldest ticket waited the partial-start time), plus the start of
 * an arena when none is free.
 */
public final class QueueEstimator {

    public enum Kind {IMMEDIATE, ESTIMATE, UNKNOWN}

    public record Estimate(Kind kind, long seconds) {
    }

    private static final Estimate UNKNOWN = new Estimate(Kind.UNKNOWN, 0);

    private final int partialStartSeconds;
    private final int arenaStartSeconds;
    private final int perMissingPlayerSeconds;
    private final int maxEstimateSeconds;

    public QueueEstimator(int partialStartSeconds, int arenaStartSeconds, int perMissingPlayerSeconds,
                          int maxEstimateSeconds) {
        this.partialStartSeconds = partialStartSeconds;
        this.arenaStartSeconds = arenaStartSeconds;
        this.perMissingPlayerSeconds = perMissingPlayerSeconds;
        this.maxEstimateSeconds = maxEstimateSeconds;
    }

    /** {@code stats} is null when the queue's state is unknown. */
    public Estimate estimate(GameMode mode, Messages.QueueStats stats, int freeArenas, int startingArenas) {
        if (stats == null) return UNKNOWN;
        int withViewer = stats.players() + 1;
        long players = (long) Math.max(0, mode.capacity() - withViewer) * perMissingPlayerSeconds;
        if (withViewer >= mode.minPlayers()) {
            long partial = Math.max(0, partialStartSeconds - stats.oldestWaitMs() / 1000);
            players = Math.min(players, partial);
        }
        // A starting arena is on average half-way through its start.
        long arena = freeArenas > 0 ? 0 : startingArenas > 0 ? arenaStartSeconds / 2 : arenaStartSeconds;
        long total = players + arena;
        if (total == 0) return new Estimate(Kind.IMMEDIATE, 0);
        return total > maxEstimateSeconds ? UNKNOWN : new Estimate(Kind.ESTIMATE, total);
    }
}
