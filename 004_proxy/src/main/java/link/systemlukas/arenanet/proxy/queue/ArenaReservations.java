package link.systemlukas.arenanet.proxy.queue;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import link.systemlukas.arenanet.common.scaling.ArenaView;
import link.systemlukas.arenanet.protocol.ArenaStatus;
import link.systemlukas.arenanet.protocol.Messages;
import link.systemlukas.arenanet.protocol.ServerRole;

/**
 * In-memory reservations of arena servers by an in-flight assignment.
 *
 * <p>Without a local mark, the same idle arena could be assigned more than
 * once before its new state arrives. The mark is released as soon as the arena
 * is gone or no longer reports WAITING, or after the hold window.
 *
 * <p>A per-id suspicion timer keeps an arena out of the idle pool until it
 * expires.
 */
public final class ArenaReservations {
    /**
     * Arena id to the time it was taken; an entry leaves only through release, never through pick.
     */
    private final Map<String, Long> taken = new HashMap<>();
    private final Map<String, Long> suspectUntil = new HashMap<>();

    /**
     * Returns the first free WAITING arena but does not mark it, so the caller must call take
     * before the next pick or the same arena is returned again.
     */
    public Optional<Messages.ServerState> pick(List<Messages.ServerState> registry, long now, long holdMillis) {
        release(registry, now, holdMillis);
        List<Messages.ServerState> candidates = new ArrayList<>();
        for (Messages.ServerState s : registry) {
            if (s.role() == ServerRole.ARENA
                    && s.status() == ArenaStatus.WAITING
                    && !taken.containsKey(s.id())
                    && suspectUntil.getOrDefault(s.id(), 0L) <= now) {
                candidates.add(s);
            }
        }
        // Orders by the index ArenaView gives for the id, then by id, so arenas with equal indexes
        // are still picked in a fixed order.
        candidates.sort(Comparator
                .comparingInt((Messages.ServerState s) -> new ArenaView(s.id(), true, null, 0, 0L).index())
                .thenComparing(Messages.ServerState::id));
        return candidates.stream().findFirst();
    }

    public void take(String arenaId, long now) {
        taken.put(arenaId, now);
    }

    /** Keeps {@code arenaId} out of the idle pool until {@code now + millis}. */
    public void markSuspect(String arenaId, long now, long millis) {
        suspectUntil.put(arenaId, now + millis);
    }

    public int takenCount() {
        return taken.size();
    }

    private void release(List<Messages.ServerState> registry, long now, long holdMillis) {
        Map<String, Messages.ServerState> byId = new HashMap<>();
        registry.forEach(s -> byId.put(s.id(), s));
        // Frees a mark once the arena is missing, has left WAITING, or has been held for
        // holdMillis; taken at 1000 with a 500 hold, it is freed from 1500 on.
        taken.entrySet().removeIf(e -> {
            Messages.ServerState s = byId.get(e.getKey());
            return s == null
                    || s.status() != ArenaStatus.WAITING
                    || (now - e.getValue()) >= holdMillis;
        });
        // A suspicion ending exactly at now is already lifted, in line with the <= test in pick.
        suspectUntil.entrySet().removeIf(e -> e.getValue() <= now);
    }
}
