package link.systemlukas.arenanet.common.scaling;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import link.systemlukas.arenanet.protocol.ArenaStatus;
import link.systemlukas.arenanet.protocol.GameMode;

/**
 * The whole scale-up/scale-down decision as a function of "now", the live arenas and the
 * queue contents. Arenas holding a match are never drained.
 *
 * <p>{@code desired free capacity = sum over modes of ceil(queued players / mode capacity)
 * + min-idle}, with a target of {@code max(min-arenas, min(max-arenas, desired free + busy))}.
 * Starts are spaced by the start cooldown (except to reach min-arenas); drains wait for idle
 * arenas and the scale-down cooldown.
 */
public final class ScalingPolicy {

    private final ScalingConfig config;
    private final Map<String, Long> idleSince = new HashMap<>();
    private final Map<String, Long> drainingSince = new HashMap<>();
    /**
     * Half of Long.MIN_VALUE keeps now - lastStartAt from overflowing, so the first pass is
     * already past every cooldown.
     */
    private long lastStartAt = Long.MIN_VALUE / 2;
    private long lastDrainAt = Long.MIN_VALUE / 2;

    public ScalingPolicy(ScalingConfig config) {
        this.config = config;
    }

    /** One pass of the loop: the actions plus the counters to log and to export as metrics. */
    public record Decision(List<ScalingAction> actions, int desiredFree, int free, int starting, int busy,
                           int draining, int stuck, int target) {
    }

    /**
     * @param queuedPlayers players waiting for a match per mode id (absent modes count as zero)
     * @param arenas        every container, running or not
     */
    public Decision decide(long now, Map<String, Integer> queuedPlayers, List<ArenaView> arenas) {
        List<ArenaView> sorted = new ArrayList<>(arenas);
        // Index then id gives a fixed order whatever the input order, so the action list is
        // deterministic.
        sorted.sort(Comparator.comparingInt(ArenaView::index).thenComparing(ArenaView::id));
        // Clocks of vanished arenas are dropped first, so an id that comes back starts with fresh
        // clocks.
        forgetUnknown(sorted);

        List<ScalingAction> actions = new ArrayList<>();
        int free = 0;
        int starting = 0;
        int stuck = 0;
        int busy = 0;
        int draining = 0;
        List<ArenaView> idleCandidates = new ArrayList<>();

        for (ArenaView a : sorted) {
            if (!a.containerRunning()) {
                // The container has stopped; a replacement, if needed, is started below.
                actions.add(new ScalingAction.Remove(a.id()));
                continue;
            }
            boolean registeredDraining = a.status() == ArenaStatus.DRAINING;
            // An arena this policy drained counts as draining even before it reports DRAINING.
            if (registeredDraining || drainingSince.containsKey(a.id())) {
                // The drain clock starts the first time a draining arena is seen.
                long since = drainingSince.computeIfAbsent(a.id(), k -> now);
                idleSince.remove(a.id());
                if (now - since >= config.drainTimeoutMs()) {
                    actions.add(new ScalingAction.Remove(a.id()));
                } else {
                    draining++;
                }
            } else if (a.status() == null || a.status() == ArenaStatus.STARTING) {
                idleSince.remove(a.id());
                // Age runs from container creation, so a slow start and a hung start are told
                // apart only by the grace and timeout limits.
                long age = now - a.createdAt();
                if (age >= config.startupTimeoutMs()) {
                    actions.add(new ScalingAction.Remove(a.id()));
                } else if (age >= config.startupGraceMs()) {
                    // Past the grace period but not yet timed out.
                    stuck++;
                } else {
                    starting++;
                }
            } else if (a.status() == ArenaStatus.WAITING) {
                free++;
                if (a.players() == 0) {
                    // The idle clock starts when the arena is first seen empty; any player resets
                    // it.
                    long since = idleSince.computeIfAbsent(a.id(), k -> now);
                    if (now - since >= config.idleMs()) {
                        idleCandidates.add(a);
                    }
                } else {
                    idleSince.remove(a.id());
                }
            } else { // any other status counts as busy and is never drained
                busy++;
                idleSince.remove(a.id());
            }
        }

        // Removed containers no longer count against max-arenas.
        int removed = (int) actions.stream().filter(ScalingAction.Remove.class::isInstance).count();
        int containers = sorted.size() - removed;
        // Draining arenas are left out of active, since they are leaving.
        int active = free + starting + stuck + busy;

        // Arenas needed per mode to seat every queued player.
        int demand = 0;
        int queued = 0;
        for (GameMode mode : GameMode.ALL) {
            int players = Math.max(0, queuedPlayers.getOrDefault(mode.id(), 0));
            queued += players;
            // Ceiling division: 7 queued in a mode of capacity 4 needs 2 arenas; a non-positive
            // count needs 0.
            demand += (players + mode.capacity() - 1) / mode.capacity();
        }
        int desiredFree = demand + config.minIdle();
        // Example: busy 3, desiredFree 2, min 2, max 6 gives target 5.
        int target = Math.max(config.minArenas(), Math.min(config.maxArenas(), busy + desiredFree));

        // Stuck arenas count neither as free nor as starting, so demand starts a replacement for a
        // hung one.
        int needDemand = Math.max(0, desiredFree - (free + starting));
        // Reaching min-arenas ignores the start cooldown and does not count stuck arenas.
        int minShortfall = Math.max(0, config.minArenas() - (active - stuck));
        // Stuck arenas still take up room until the startup timeout removes them.
        int room = Math.max(0, config.maxArenas() - containers);
        boolean cooling = now - lastStartAt < config.startCooldownMs();
        // Example: cooling with shortfall 1, need 3 and room 4 starts 1; not cooling starts 3.
        int toStart = Math.min(room, cooling ? minShortfall : Math.max(needDemand, minShortfall));

        boolean drained = false;
        if (toStart == 0 && queued == 0 && active > target && !idleCandidates.isEmpty()
                && now - lastStartAt >= config.idleMs() && now - lastDrainAt >= config.scaleDownCooldownMs()) {
            // Queued demand always wins: no simultaneous start-and-reap, and while the queue has
            // players the reapable set stays untouched even when a start could not be issued.
            // Newest (highest index) first.
            idleCandidates.sort(Comparator.comparingInt(ArenaView::index).reversed().thenComparing(ArenaView::id));
            // At most one arena is drained per pass.
            String id = idleCandidates.get(0).id();
            actions.add(new ScalingAction.Drain(id));
            // Recorded here so the next pass treats it as draining before its status changes.
            drainingSince.put(id, now);
            idleSince.remove(id);
            lastDrainAt = now;
            drained = true;
        }

        if (toStart > 0) {
            actions.add(new ScalingAction.Start(toStart));
            lastStartAt = now;
        }
        // The drain issued in this pass is added to the draining count.
        return new Decision(List.copyOf(actions), desiredFree, free, starting, busy,
                draining + (drained ? 1 : 0), stuck, target);
    }

    /** Forget clocks of arenas that are no longer listed. */
    private void forgetUnknown(List<ArenaView> arenas) {
        Set<String> ids = new HashSet<>();
        arenas.forEach(a -> ids.add(a.id()));
        idleSince.keySet().retainAll(ids);
        drainingSince.keySet().retainAll(ids);
    }
}
