package link.systemlukas.arenanet.game.lifecycle;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import link.systemlukas.arenanet.protocol.GameMode;

/**
 * Who belongs to a round, who is present right now, and who can still
 * make it into the match. Pure: members arrive as a team map and the
 * clock always arrives as an argument.
 *
 * <p>The three notions this answers that no single Set of UUIDs can:
 * <em>expected</em> (teamOf keySet), <em>present</em> (present), and
 * <em>recoverable</em> (present, plus absentees whose grace timer has not
 * run out).
 */
public final class Roster {

    /**
     * Assigned once and never changed; startable() reads its player floor.
     */
    private final GameMode mode;
    /** Unmodifiable. */
    private final Map<UUID, Integer> teamOf;
    /**
     * Holds only assigned members, because arrived() ignores anyone else. complete() depends on
     * this.
     */
    private final Set<UUID> present = new HashSet<>();
    // departure times of members who left
    private final Map<UUID, Long> leftAt = new HashMap<>();

    public Roster(GameMode mode, Map<UUID, Integer> teamOf) {
        this.mode = mode;
        // Map.copyOf takes a snapshot, so later edits to the caller's map do not reach the roster.
        // It throws on null keys or values.
        this.teamOf = Map.copyOf(teamOf);
    }

    public GameMode mode() {
        return mode;
    }

    public int size() {
        return teamOf.size();
    }

    public boolean contains(UUID id) {
        return teamOf.containsKey(id);
    }

    public Optional<Integer> teamOf(UUID id) {
        return Optional.ofNullable(teamOf.get(id));
    }

    /** Everyone assigned. */
    public Set<UUID> members() {
        return teamOf.keySet();
    }

    // --- presence ---

    /** A member is present; clears any grace timer. */
    public void arrived(UUID id) {
        if (contains(id)) {
            present.add(id);
            leftAt.remove(id);
        }
    }

    /** A present member left; starts their grace timer. */
    public void left(UUID id, long nowMs) {
        // A second left() for the same member finds them already gone from present, so the first
        // departure time is kept rather than restarted.
        if (contains(id) && present.remove(id)) {
            leftAt.put(id, nowMs);
        }
    }

    public boolean present(UUID id) {
        return present.contains(id);
    }

    public int presentCount() {
        return present.size();
    }

    /** Every assigned member is present. */
    public boolean complete() {
        // Comparing sizes is enough because present never holds a non-member.
        return present.size() == teamOf.size();
    }

    public int teamsPresent() {
        // Counts distinct team numbers among present members. Present members on teams 1, 1 and 2
        // give 2.
        return (int) present.stream().map(teamOf::get).distinct().count();
    }

    /**
     * The mode floor is met right now and at least two teams are present.
     */
    public boolean startable() {
        return present.size() >= mode.minPlayers() && teamsPresent() >= 2;
    }

    // --- mid-match recovery ---

    /** Rejoin is legal for a member whose grace window has not expired. */
    public boolean mayRejoin(UUID id, long nowMs, long graceMs) {
        if (!contains(id)) {
            return false;
        }
        Long at = leftAt.get(id);
        // A member with no recorded departure may always rejoin. The bound is inclusive: someone
        // who left at 1000 with a grace of 5000 may rejoin up to and including 6000.
        return at == null || nowMs - at <= graceMs;
    }

    /**
     * Teams still in contention: every team with a present member, plus
     * teams that only have absentees still inside their grace window. A team
     * that is present nowhere and whose members have all timed out drops out.
     *
     * @param graceMs 0 makes every absence immediately final
     */
    public Set<Integer> activeTeams(long nowMs, long graceMs) {
        Set<Integer> out = new HashSet<>();
        for (var e : teamOf.entrySet()) {
            UUID id = e.getKey();
            if (present.contains(id)) {
                out.add(e.getValue());
                continue;
            }
            Long at = leftAt.get(id);
            // Uses the same inclusive bound as mayRejoin. With graceMs 0, an absentee counts only
            // in the very millisecond they left.
            if (at != null && nowMs - at <= graceMs) {
                out.add(e.getValue());
            }
        }
        return out;
    }
}
