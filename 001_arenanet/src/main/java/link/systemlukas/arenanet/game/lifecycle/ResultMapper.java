/*
 * Builds the outgoing match-result message from an outcome and the collected stats, grouping
 * players into one team entry per team index, in the outcome's order.
 */
package link.systemlukas.arenanet.game.lifecycle;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import link.systemlukas.arenanet.game.model.TeamColor;
import link.systemlukas.arenanet.game.rules.Outcome;
import link.systemlukas.arenanet.protocol.Messages;

/**
 * Turns a match outcome + stats into a {@code MatchResult} message.
 */
public final class ResultMapper {

    private ResultMapper() {
    }

    public static Messages.MatchResult map(String matchId, String arenaId, String mode, String map,
                                  long startedAt, long endedAt, Outcome outcome,
                                  List<PlayerStats> stats) {

        List<Messages.TeamResult> teams = new ArrayList<>();
        for (int team : outcome.order()) {
            // An index with no matching TeamColor still gets a name, e.g. index 7 becomes "Team
            // 7".
            String name = TeamColor.byIndex(team).map(TeamColor::displayName).orElse("Team " + team);

            // Stats whose team index is not in outcome.order() are left out of the message
            // entirely.
            List<Messages.PlayerResult> players = stats.stream()
                    .filter(s -> s.team() == team)
                    // A stable order: players sorted by name, ignoring case.
                    .sorted(Comparator.comparing(PlayerStats::name, String.CASE_INSENSITIVE_ORDER))
                    .map(s -> new Messages.PlayerResult(s.uuid(), s.name(),
                            s.kills(), s.deaths(), s.coreDamage(), s.resources()))
                    .toList();

            // Placement comes from outcome.placement(), keyed by the same team index used for the
            // player filter.
            teams.add(new Messages.TeamResult(team, name, outcome.placement().get(team), players));
        }

        return new Messages.MatchResult(matchId, arenaId, mode, map, startedAt, endedAt,
                outcome.winnerTeam(), outcome.reason(), teams);
    }
}
