package link.systemlukas.arenanet.proxy.queue;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import link.systemlukas.arenanet.common.match.Ticket;
import link.systemlukas.arenanet.protocol.ArenaStatus;
import link.systemlukas.arenanet.protocol.Messages;

/**
 * Pending match assignments waiting for an arena to confirm the instruction.
 *
 * <p>Confirmation is implicit: the arena leaves WAITING, that is, it enters
 * COUNTDOWN, RUNNING or ENDING. If instead the arena is gone, draining or
 * starting up again, or it is reserved for another match, the assignment is
 * cancelled with a named reason.
 *
 * <p>If nothing useful happens at all within the confirmation window, the
 * assignment is cancelled with {@code no_confirmation}.
 */
public final class AssignmentTracker {
    /** Reasons for failed assignments, named for logs and metrics. */
    public static final String ARENA_UNAVAILABLE = "arena_unavailable";
    public static final String NO_CONFIRMATION = "no_confirmation";
    public static final String ARENA_BUSY = "arena_busy";
    public static final String ARENA_RESET = "arena_reset";

    public static final class Assignment {
        final String matchId;
        final String arenaId;
        final String modeId;
        final List<Ticket> tickets;
        final long publishedAt;
        /** Set once the arena reports RESERVED for our match id. */
        boolean reserved;

        Assignment(String matchId, String arenaId, String modeId, List<Ticket> tickets, long publishedAt) {
            this.matchId = matchId;
            this.arenaId = arenaId;
            this.modeId = modeId;
            // Unmodifiable copy; later changes to the caller's list do not reach the assignment,
            // and a null ticket throws here.
            this.tickets = List.copyOf(tickets);
            this.publishedAt = publishedAt;
        }

        public String matchId() {
            return matchId;
        }

        public String arenaId() {
            return arenaId;
        }

        public String modeId() {
            return modeId;
        }

        public List<Ticket> tickets() {
            return tickets;
        }
    }

    /** A cancelled assignment. */
    public record Failure(Assignment assignment, String reason) {
    }

    /**
     * Insertion order, so evaluate walks the oldest assignments first; adding an existing match id
     * replaces the entry but keeps its position.
     */
    private final Map<String, Assignment> pending = new LinkedHashMap<>();

    public Assignment add(String matchId, String arenaId, String modeId, List<Ticket> tickets, long now) {
        Assignment a = new Assignment(matchId, arenaId, modeId, tickets, now);
        pending.put(matchId, a);
        return a;
    }

    public int pendingCount() {
        return pending.size();
    }

    public boolean isPending(String matchId) {
        return pending.containsKey(matchId);
    }

    /** The match has been confirmed as started. */
    public void started(String matchId) {
        pending.remove(matchId);
    }

    /**
     * Returns null if the match is no longer pending, for example because it already started or
     * evaluate dropped it.
     */
    public Failure cancelled(String matchId, String reason) {
        Assignment a = pending.remove(matchId);
        return a == null ? null : new Failure(a, reason);
    }

    /**
     * Checks all pending assignments against the current registry.
     *
     * @param registry   arenas by id
     * @param now        current time in millis
     * @param confirmMillis   window for the arena to confirm
     */
    public List<Failure> evaluate(Map<String, Messages.ServerState> registry, long now, long confirmMillis) {
        List<Failure> failures = new ArrayList<>();
        // Entries are removed through the iterator, so the loop stays valid while it drops them.
        Iterator<Assignment> it = pending.values().iterator();
        while (it.hasNext()) {
            Assignment a = it.next();
            Messages.ServerState s = registry.get(a.arenaId);
            if (s == null) {
                failures.add(new Failure(a, ARENA_UNAVAILABLE));
                it.remove();
                continue;
            }
            // An arena that reports no match id counts as ours, so any arena without an id can
            // confirm or reserve this assignment.
            boolean ours = s.matchId() == null || a.matchId.equals(s.matchId());
            ArenaStatus status = s.status();

            if (ours && (status == ArenaStatus.COUNTDOWN || status == ArenaStatus.RUNNING || status == ArenaStatus.ENDING)) {
                it.remove();  // implicit confirmation
                continue;
            }
            if (ours && status == ArenaStatus.RESERVED) {
                a.reserved = true;
                continue;
            }
            // The arena is held for a different match id, so this assignment cannot go through.
            if (status == ArenaStatus.RESERVED && !ours) {
                failures.add(new Failure(a, ARENA_BUSY));
                it.remove();
                continue;
            }
            // This check ignores the match id, so it takes precedence over the reset and timeout
            // checks below.
            if (status == ArenaStatus.DRAINING || status == ArenaStatus.STARTING) {
                // The arena has lost its state.
                failures.add(new Failure(a, ARENA_UNAVAILABLE));
                it.remove();
                continue;
            }
            // Any other state: if the arena had already reserved our match,
            // it has reset in between and the match is gone.
            if (a.reserved) {
                failures.add(new Failure(a, ARENA_RESET));
                it.remove();
                continue;
            }
            // The timeout applies only before a reservation is seen; published at 10000 with a
            // 5000 window, it fails from 15000 on.
            if (now - a.publishedAt >= confirmMillis) {
                failures.add(new Failure(a, NO_CONFIRMATION));
                it.remove();
            }
        }
        return failures;
    }
}
