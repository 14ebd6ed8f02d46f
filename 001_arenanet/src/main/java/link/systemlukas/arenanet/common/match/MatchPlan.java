package link.systemlukas.arenanet.common.match;

import java.util.ArrayList;
import java.util.List;

import link.systemlukas.arenanet.protocol.GameMode;

/**
 * One concrete match: the mode, its teams and whether it started partially
 * filled. Teams are lists of tickets; tickets never split across teams.
 */
public record MatchPlan(GameMode mode, List<List<Ticket>> teams, boolean partial) {

    public MatchPlan {
        // Teams are copied one level deep into unmodifiable lists, so later changes to the
        // caller's lists do not reach the plan; List.copyOf also rejects null tickets.
        List<List<Ticket>> copy = new ArrayList<>();
        for (List<Ticket> t : teams) {
            copy.add(List.copyOf(t));
        }
        teams = List.copyOf(copy);
    }

    /** All tickets of all teams. */
    public List<Ticket> tickets() {
        // Fresh mutable list in team order; the matchmaker passes it to removeAll on its pool.
        List<Ticket> all = new ArrayList<>();
        teams.forEach(all::addAll);
        return all;
    }

    public int teamSize(int index) {
        return teams.get(index).stream().mapToInt(Ticket::size).sum();
    }

    public long teamElo(int index) {
        return teams.get(index).stream().mapToLong(Ticket::totalElo).sum();
    }

    public int playerCount() {
        return tickets().stream().mapToInt(Ticket::size).sum();
    }
}
