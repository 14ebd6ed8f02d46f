package link.systemlukas.arenanet.common.match;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;

/**
 * Feasibility check and balance search for concrete team compositions.
 *
 * <p>A group of tickets can be seated only if its player count splits into
 * the team capacities and the tickets bin-pack into those team sizes at all.
 * Feasibility is checked by backtracking over the team capacities. Balancing
 * runs a budgeted search with a balance score and returns the best feasible
 * assignment found.
 */
final class TeamPacker {

    /** Search node budget for balancing. */
    private static final int NODE_BUDGET = 200_000;

    private TeamPacker() {}

    /**
     * Target team sizes for a player count: {@code teams} teams of
     * {@code teamSize} each for a strict match, or players split as evenly
     * as possible for a partial start. Empty cases are not startable.
     */
    static Optional<int[]> capacities(int players, int teams, int teamSize, boolean partial) {
        // More players than seats never fits, in either mode.
        if (players > teams * teamSize) {
            return Optional.empty();
        }
        int[] caps = new int[teams];
        if (!partial) {
            if (players != teams * teamSize) {
                return Optional.empty();
            }
            // A strict match fills every team exactly.
            Arrays.fill(caps, teamSize);
            return Optional.of(caps);
        }
        // A partial start needs at least one player per team.
        if (players < teams) {
            return Optional.empty();
        }
        // Example: 7 players over 3 teams gives capacities 3, 2, 2; the first teams take the
        // remainder.
        int base = players / teams;
        int rem = players % teams;
        for (int i = 0; i < teams; i++) {
            caps[i] = base + (i < rem ? 1 : 0);
        }
        return Optional.of(caps);
    }

    /** Whether the ticket sizes can be seated into the derived capacities. */
    static boolean feasible(int[] sizes, int teams, int teamSize, boolean partial) {
        int total = 0;
        for (int s : sizes) {
            total += s;
        }
        Optional<int[]> caps = capacities(total, teams, teamSize, partial);
        if (caps.isEmpty()) {
            return false;
        }
        // Sort ascending, then reverse in place, because an int[] cannot be sorted descending
        // directly.
        int[] sorted = sizes.clone();
        Arrays.sort(sorted);
        // descending: big tickets first fail fast
        for (int i = 0, j = sorted.length - 1; i < j; i++, j--) {
            int t = sorted[i];
            sorted[i] = sorted[j];
            sorted[j] = t;
        }
        // Capacities are cloned because fits mutates them while backtracking.
        return fits(sorted, 0, caps.get().clone());
    }

    private static boolean fits(int[] sizes, int index, int[] remaining) {
        if (index == sizes.length) {
            return true;
        }
        // Tries each bin with room for this ticket, undoing the placement before the next try.
        for (int b = 0; b < remaining.length; b++) {
            if (remaining[b] < sizes[index]) {
                continue;
            }
            // a remaining bin equal to an earlier one is symmetric: skip
            boolean seen = false;
            // An earlier bin with the same remaining room leads to the same subtree, so only the
            // first such bin is explored.
            for (int p = 0; p < b; p++) {
                if (remaining[p] == remaining[b]) {
                    seen = true;
                    break;
                }
            }
            if (seen) {
                continue;
            }
            remaining[b] -= sizes[index];
            boolean ok = fits(sizes, index + 1, remaining);
            remaining[b] += sizes[index];
            if (ok) {
                return true;
            }
        }
        return false;
    }

    /**
     * Best balanced assignment of the tickets into the team capacities, or
     * empty when not feasible.
     */
    static Optional<List<List<Ticket>>> balance(List<Ticket> tickets, int teams, int teamSize, boolean partial) {
        int players = tickets.stream().mapToInt(Ticket::size).sum();
        Optional<int[]> capsOpt = capacities(players, teams, teamSize, partial);
        if (capsOpt.isEmpty()) {
            return Optional.empty();
        }

        List<Ticket> order = new ArrayList<>(tickets);
        // Largest tickets first, then highest total Elo, then id, so the search is deterministic
        // and places hard tickets early.
        order.sort(Comparator.<Ticket>comparingInt(Ticket::size).reversed()
                .thenComparing(Comparator.comparingLong(Ticket::totalElo).reversed())
                .thenComparing(Ticket::id));

        Search search = new Search(order, capsOpt.get(), teams);
        search.run(0);
        if (search.best == null) {
            return Optional.empty();
        }

        List<List<Ticket>> result = new ArrayList<>();
        for (int t = 0; t < teams; t++) {
            List<Ticket> team = new ArrayList<>();
            for (int i = 0; i < order.size(); i++) {
                if (search.best[i] == t) {
                    team.add(order.get(i));
                }
            }
            result.add(team);
        }
        // stable team order for deterministic results
        result.sort(Comparator.comparing(team -> team.stream()
                .map(Ticket::id).min(String::compareTo).orElse("")));
        return Optional.of(result);
    }

    private static final class Search {

        final List<Ticket> order;
        final int[] remaining;
        final long[] totals;
        final int[] counts;
        final int[] current;
        int[] best;
        double bestScore = Double.MAX_VALUE;
        int nodes;

        Search(List<Ticket> order, int[] caps, int teams) {
            this.order = order;
            this.remaining = caps.clone();
            this.totals = new long[teams];
            this.counts = new int[teams];
            this.current = new int[order.size()];
        }

        void run(int index) {
            // The budget only applies once an assignment exists, so the search can run past it
            // until the first complete one.
            if (nodes++ > NODE_BUDGET && best != null) {
                return;
            }
            if (index == order.size()) {
                double score = score();
                // The best assignment is replaced only on a strict improvement; near-equal scores
                // keep the earlier one.
                if (score < bestScore - 1e-9) {
                    bestScore = score;
                    best = current.clone();
                }
                return;
            }
            Ticket t = order.get(index);
            // try the team with the lowest current total first
            Integer[] teamOrder = new Integer[remaining.length];
            // Placing the ticket in the currently weakest team first tends to reach a balanced
            // assignment early, which matters when the budget ends the search.
            for (int i = 0; i < teamOrder.length; i++) {
                teamOrder[i] = i;
            }
            Arrays.sort(teamOrder, Comparator
                    .comparingLong((Integer b) -> totals[b])
                    .thenComparingInt(b -> b));
            for (int b : teamOrder) {
                if (remaining[b] < t.size()) {
                    continue;
                }
                // symmetric capacities: only the first empty bin counts
                if (isDuplicateEmptyTeam(b)) {
                    continue;
                }
                remaining[b] -= t.size();
                totals[b] += t.totalElo();
                counts[b] += t.size();
                current[index] = b;
                run(index + 1);
                remaining[b] += t.size();
                totals[b] -= t.totalElo();
                counts[b] -= t.size();
                // a perfect score cannot be beaten
                if (bestScore < 1e-9) {
                    return;
                }
            }
        }

        private boolean isDuplicateEmptyTeam(int b) {
            // An empty team with the same capacity as an earlier empty team gives the same
            // assignment with team labels swapped.
            if (counts[b] != 0) {
                return false;
            }
            for (int p = 0; p < b; p++) {
                if (counts[p] == 0 && remaining[p] == remaining[b]) {
                    return true;
                }
            }
            return false;
        }

        /** Spread between the highest and lowest team average dominates, variance breaks ties. */
        private double score() {
            double min = Double.MAX_VALUE;
            double max = -Double.MAX_VALUE;
            double sum = 0;
            double[] avg = new double[totals.length];
            for (int i = 0; i < totals.length; i++) {
                // All tickets are placed and capacities sum to the player count, so each team's
                // count equals its capacity; this is the per-player average.
                avg[i] = (double) totals[i] / counts[i];
                min = Math.min(min, avg[i]);
                max = Math.max(max, avg[i]);
                sum += avg[i];
            }
            double mean = sum / avg.length;
            double variance = 0;
            for (double a : avg) {
                variance += (a - mean) * (a - mean);
            }
            // Example: averages 1000, 1000 and 1100 give spread 100 and squared-deviation sum ≈
            // 6667, so score ≈ 100.0067; the 1e-6 scale keeps variance a tie-breaker.
            return (max - min) + variance * 1e-6;
        }
    }
}
