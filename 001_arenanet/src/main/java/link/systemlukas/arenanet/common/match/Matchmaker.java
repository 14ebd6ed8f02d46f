package link.systemlukas.arenanet.common.match;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;

import link.systemlukas.arenanet.protocol.GameMode;

/**
 * Composes per-mode tickets into match plans.
 *
 * <p>Anchors are served oldest-first; for each anchor a bounded search finds
 * a set of compatible tickets that fills exactly {@code mode.capacity()}
 * players and splits into balanced teams. Once an anchor has waited for the
 * partial-start time, the largest feasible group between
 * {@code mode.minPlayers()} and the capacity may be started instead. A plan
 * is returned only when its players actually fit the modeled teams.
 */
public final class Matchmaker {

    /** Candidates considered per anchor, closest-rated first. */
    private static final int MAX_CANDIDATES = 24;

    /** Search node budget per anchor; falls back to the best known group. */
    private static final int NODE_BUDGET = 100_000;

    private final MatchmakerSettings settings;

    public Matchmaker(MatchmakerSettings settings) {
        this.settings = settings;
    }

    /**
     * Builds all match plans currently possible for one mode. Matched tickets
     * are removed from the working pool, so a ticket lands in at most one
     * plan per call.
     */
    public List<MatchPlan> build(GameMode mode, Collection<Ticket> tickets, long now) {
        List<Ticket> pool = new ArrayList<>();
        for (Ticket t : tickets) {
            // A ticket bigger than one team could only be seated by splitting, so it is never
            // pooled for this mode.
            if (t.size() <= mode.teamSize()) {
                pool.add(t);
            }
        }
        // Oldest first; the id breaks ties so equal join times give a repeatable order.
        pool.sort(Comparator.<Ticket>comparingLong(Ticket::enqueuedAt).thenComparing(Ticket::id));

        List<MatchPlan> plans = new ArrayList<>();

        // Full matches first, across all anchors; partial starts only once
        // no anchor can be filled strict anymore.
        for (Ticket anchor : List.copyOf(pool)) {
            // Iterating a snapshot because matched tickets leave the pool, possibly as candidates
            // of an earlier anchor.
            if (!pool.contains(anchor)) {
                continue;
            }
            Optional<MatchPlan> plan = tryMatch(mode, anchor, pool, now, false);
            if (plan.isPresent()) {
                plans.add(plan.get());
                pool.removeAll(plan.get().tickets());
            }
        }
        for (Ticket anchor : List.copyOf(pool)) {
            if (!pool.contains(anchor)) {
                continue;
            }
            // Only anchors that have waited at least partialStartMs may start a partial match.
            if (now - anchor.enqueuedAt() < settings.partialStartMs()) {
                continue;
            }
            Optional<MatchPlan> plan = tryMatch(mode, anchor, pool, now, true);
            if (plan.isPresent()) {
                plans.add(plan.get());
                pool.removeAll(plan.get().tickets());
            }
        }
        return plans;
    }

    private Optional<MatchPlan> tryMatch(GameMode mode, Ticket anchor, List<Ticket> pool, long now, boolean partial) {
        // Only the anchor's waiting time widens the window; candidates are judged against the
        // anchor's per-player rating.
        double window = settings.windowFor(now - anchor.enqueuedAt());
        double center = anchor.rating();

        List<Ticket> candidates = new ArrayList<>();
        for (Ticket t : pool) {
            if (t != anchor && Math.abs(t.rating() - center) <= window) {
                candidates.add(t);
            }
        }
        candidates.sort(Comparator.<Ticket>comparingDouble(t -> Math.abs(t.rating() - center))
                .thenComparingLong(Ticket::enqueuedAt)
                .thenComparing(Ticket::id));
        // Keeps the 24 closest-rated candidates, ties broken by age and then id, so the
        // exponential subset search stays bounded.
        if (candidates.size() > MAX_CANDIDATES) {
            candidates = new ArrayList<>(candidates.subList(0, MAX_CANDIDATES));
        }

        Subset subset = new Subset(mode, anchor, candidates, partial);
        // Starts at the anchor's size because the anchor is always in the group.
        subset.search(0, anchor.size());
        if (subset.best == null) {
            return Optional.empty();
        }
        List<Ticket> chosen = new ArrayList<>(subset.best);
        // Subset only proved a seating exists; this picks the balanced split, and an empty result
        // drops the anchor for this call.
        Optional<List<List<Ticket>>> teams = TeamPacker.balance(chosen, mode.teams(), mode.teamSize(), partial);
        return teams.map(t -> new MatchPlan(mode, t, partial));
    }

    /** Subset search: every ticket is kept or skipped, the anchor is forced. */
    private final class Subset {

        final GameMode mode;
        final List<Ticket> candidates;
        final boolean partial;
        final List<Ticket> chosen = new ArrayList<>();
        final int[] suffix; // suffix[i] = players in candidates[i..]
        List<Ticket> best;
        int bestPlayers;
        int nodes;

        Subset(GameMode mode, Ticket anchor, List<Ticket> candidates, boolean partial) {
            this.mode = mode;
            this.candidates = candidates;
            this.partial = partial;
            this.chosen.add(anchor);
            suffix = new int[candidates.size() + 1];
            for (int i = candidates.size() - 1; i >= 0; i--) {
                suffix[i] = suffix[i + 1] + candidates.get(i).size();
            }
        }

        boolean done() {
            // A strict search stops at the first feasible full group; a partial search keeps
            // looking until a group reaches full capacity.
            return best != null && (!partial || bestPlayers == mode.capacity());
        }

        void search(int index, int players) {
            // Past the budget the search just stops, keeping whatever group was found so far.
            if (done() || nodes++ > NODE_BUDGET) {
                return;
            }
            // At full capacity no further ticket fits, since every ticket holds at least one
            // player.
            if (index == candidates.size() || players == mode.capacity()) {
                evaluate(players);
                return;
            }
            if (!partial && players + suffix[index] < mode.capacity()) {
                return; // cannot reach a strict match anymore
            }
            if (partial && best != null && players + suffix[index] <= bestPlayers) {
                return; // cannot beat the best partial size
            }
            Ticket t = candidates.get(index);
            // The include branch runs first, so larger groups are reached early.
            if (players + t.size() <= mode.capacity()) {
                chosen.add(t);
                search(index + 1, players + t.size());
                chosen.remove(chosen.size() - 1);
            }
            search(index + 1, players);
        }

        void evaluate(int players) {
            if (partial) {
                // A partial group must reach minPlayers and strictly beat the best size so far; an
                // equal size keeps the earlier find.
                if (players < mode.minPlayers() || players <= bestPlayers) {
                    return;
                }
            } else if (players != mode.capacity()) {
                return;
            }
            int[] sizes = chosen.stream().mapToInt(Ticket::size).toArray();
            if (TeamPacker.feasible(sizes, mode.teams(), mode.teamSize(), partial)) {
                best = new ArrayList<>(chosen);
                bestPlayers = players;
            }
        }
    }
}
