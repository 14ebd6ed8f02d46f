package link.systemlukas.arenanet.game.rules;

import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Win evaluation:
 *
 * <ul>
 *   <li>at most one team present — the match ends by forfeit;</li>
 *   <li>at most one core alive — the match ends, with the reason taken
 *       from the last core to fall;</li>
 *   <li>timeout with several cores alive — the match ends by time.</li>
 * </ul>
 *
 * The winner is the single team in first place (see {@link Placement});
 * a shared first place is a draw.
 */
public final class WinConditions {

    private WinConditions() {
    }

    /**
     * Evaluates the win condition.
     *
     * @param teams        per-team state
     * @param elapsedMs    time since match start
     * @param maxDurationMs timeout
     * @return an outcome when the match should end now, else empty
     * @throws IllegalArgumentException with fewer than two teams
     */
    public static Optional<Outcome> evaluate(List<TeamState> teams, long elapsedMs, long maxDurationMs) {
        // Checked before anything else, so even a call that would forfeit throws with fewer than
        // two teams.
        if (teams.size() < 2) {
            throw new IllegalArgumentException("a match has at least two teams");
        }
        List<TeamState> present = teams.stream().filter(t -> !t.absent()).toList();
        // Forfeit takes precedence over fallen cores and the timeout. Zero present teams also ends
        // by forfeit.
        if (present.size() <= 1) {
            return Optional.of(outcome(teams, Outcome.FORFEIT));
        }
        // Counts standing cores over all teams, absent teams included. Zero standing also ends the
        // match.
        long standing = teams.stream().filter(TeamState::coreAlive).count();
        if (standing <= 1) {
            return Optional.of(outcome(teams, lastFallReason(teams)));
        }
        // Checked last, so a core falling on the final tick reports core or zone, not time.
        if (elapsedMs >= maxDurationMs) {
            return Optional.of(outcome(teams, Outcome.TIME));
        }
        return Optional.empty();
    }

    /** Forces an outcome at timeout regardless of live cores. */
    public static Outcome forced(List<TeamState> teams) {
        // Placement still decides here, so equal top HP within EPS yields a draw.
        return outcome(teams, Outcome.TIME);
    }

    // The most recent fall decides whether the reason is the zone or a core kill.
    private static String lastFallReason(List<TeamState> teams) {
        // When no core has fallen, the reason falls back to core.
        return teams.stream()
                .filter(t -> !t.coreAlive())
                .max((a, b) -> Long.compare(a.coreFallenAtMs(), b.coreFallenAtMs()))
                .map(t -> t.zoneKill() ? Outcome.ZONE : Outcome.CORE)
                .orElse(Outcome.CORE);
    }

    private static Outcome outcome(List<TeamState> teams, String reason) {
        Map<Integer, Integer> placement = Placement.rank(teams);
        // A shared first place is a draw.
        long firsts = placement.values().stream().filter(p -> p == 1).count();
        int winner = -1;
        // There is only a winner when exactly one team holds place 1.
        if (firsts == 1) {
            winner = placement.entrySet().stream()
                    .filter(e -> e.getValue() == 1)
                    .findFirst().orElseThrow().getKey();
        }
        return new Outcome(winner, reason, placement);
    }
}
