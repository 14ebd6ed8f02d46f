package link.systemlukas.arenanet.common.elo;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Pure ELO math for multiteam matches.
 *
 * <p>Every team plays every other team. Each pairwise result scores 1/0.5/0
 * by placement, and the team's deviation is the sum of
 * <code>score - expected</code> over all opponents, using team average
 * ratings. Per-player ratings move by <code>K * share * deviation</code>,
 * with a share of <code>1/(teams-1)</code>, and never drop below
 * {@link #MIN_RATING}. With two teams this is plain 2-team ELO. Static and
 * side-effect free.
 */
public final class Elo {

    public static final int START_RATING = 1000;
    public static final int MIN_RATING = 100;
    /** Matches before a player leaves the high-volatility provisional phase. */
    public static final int PROVISIONAL_MATCHES = 10;
    public static final int K_PROVISIONAL = 40;
    public static final int K_ESTABLISHED = 24;

    private Elo() {}

    /** A player's rating before a match and how many rated matches they played. */
    public record Participant(UUID uuid, int rating, int matchesPlayed) {}

    /** One team in a match: its placement (1 = best) and its players. */
    public record TeamInput(int placement, List<Participant> players) {}

    /** One rating change of a player. */
    public record Change(UUID uuid, int before, int after, int delta) {}

    /** Higher K while a player is still provisional. */
    public static int kFactor(int matchesBefore) {
        // matchesBefore 0 to 9 gives K 40; from 10 played matches on, K is 24.
        return matchesBefore < PROVISIONAL_MATCHES ? K_PROVISIONAL : K_ESTABLISHED;
    }

    /** Expected score of a player rated {@code ratingA} against an opponent rated {@code ratingB}. */
    public static double expected(double ratingA, double ratingB) {
        // Logistic curve on a 400-point scale: equal ratings give 0.5, and a side rated 400 higher
        // expects 1/(1+10^-1) ≈ 0.909.
        return 1.0 / (1.0 + Math.pow(10.0, (ratingB - ratingA) / 400.0));
    }

    /**
     * Computes the per-player rating changes for each team under multiteam
     * pairwise ELO. The result list is parallel to {@code teams}.
     */
    public static List<List<Change>> compute(List<TeamInput> teams) {
        if (teams.size() < 2) {
            throw new IllegalArgumentException("a match needs at least two teams");
        }
        double[] teamRating = new double[teams.size()];
        for (int i = 0; i < teams.size(); i++) {
            List<Participant> players = teams.get(i).players();
            if (players.isEmpty()) {
                throw new IllegalArgumentException("team " + i + " has no players");
            }
            // Team strength is the plain mean of member ratings; orElseThrow cannot fire because
            // empty teams were rejected just above.
            teamRating[i] = players.stream().mapToInt(Participant::rating).average().orElseThrow();
        }

        // Spreads one unit of K over all opponents, e.g. 4 teams give 1/3 each, so a team that
        // beats everyone moves by less than K.
        double share = 1.0 / (teams.size() - 1);
        List<List<Change>> out = new ArrayList<>();
        for (int i = 0; i < teams.size(); i++) {
            double delta = 0.0;
            for (int j = 0; j < teams.size(); j++) {
                if (i == j) {
                    continue;
                }
                // Lower placement number is better: if team i placed better, j's number is larger
                // and order is 1; a tie gives 0; worse gives -1.
                int order = Integer.compare(teams.get(j).placement(), teams.get(i).placement());
                // Maps order -1/0/1 to score 0/0.5/1.
                double score = 0.5 + 0.5 * order;
                delta += score - expected(teamRating[i], teamRating[j]);
            }

            List<Change> changes = new ArrayList<>();
            for (Participant p : teams.get(i).players()) {
                // Example with two teams: K 40, share 1, delta 0.5 gives a change of 20; K is per
                // player, so teammates can move differently.
                long rawChange = Math.round(kFactor(p.matchesPlayed()) * share * delta);
                // ratings never fall below the floor
                int after = (int) Math.max(MIN_RATING, p.rating() + rawChange);
                // delta is taken after the floor clamp, so it can be smaller in magnitude than
                // rawChange.
                changes.add(new Change(p.uuid(), p.rating(), after, after - p.rating()));
            }
            out.add(changes);
        }
        return out;
    }
}
