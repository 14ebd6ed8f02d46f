package link.systemlukas.arenanet.lobby.data;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.LongSupplier;

import link.systemlukas.arenanet.lobby.config.Settings;

/**
 * Which queue a player is in: the proxy's state from the snapshot, bridged by what this lobby just
 * sent. A sent join shows as queued, and a sent leave as not queued, for the optimistic seconds
 * until the snapshot catches up.
 */
public final class QueueTracker {

    /** A queue entry: mode id and the epoch millis it started. */
    public record Entry(String mode, long since) {
    }

    private final Settings settings;
    private final LongSupplier clock;
    private final Map<UUID, Entry> joined = new ConcurrentHashMap<>();
    private final Map<UUID, Long> leftAt = new ConcurrentHashMap<>();

    public QueueTracker(Settings settings, LongSupplier clock) {
        this.settings = settings;
        this.clock = clock;
    }

    /** The player's queue entry, or null when not queued. */
    public Entry current(UUID player, NetworkSnapshot snap) {
        long now = clock.getAsLong();
        long window = settings.config().queue().optimisticSeconds() * 1000L;
        Long left = leftAt.get(player);
        if (left != null) {
            if (now - left < window) return null;
            leftAt.remove(player, left);
        }
        Entry entry = snap.queuedOf(player);
        Entry mine = joined.get(player);
        if (entry != null || (mine != null && now - mine.since() >= window)) {
            if (mine != null) joined.remove(player, mine);
        } else {
            entry = mine;
        }
        if (entry != null && now - entry.since() > settings.config().queue().expireMinutes() * 60_000L) return null;
        return entry;
    }

    public void joinRequested(UUID player, String modeId) {
        leftAt.remove(player);
        joined.put(player, new Entry(modeId, clock.getAsLong()));
    }

    public void left(UUID player) {
        long now = clock.getAsLong();
        long window = settings.config().queue().optimisticSeconds() * 1000L;
        joined.remove(player);
        leftAt.values().removeIf(t -> now - t >= window);
        leftAt.put(player, now);
    }
}
