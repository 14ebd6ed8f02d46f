package link.systemlukas.arenanet.stats;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import link.systemlukas.arenanet.common.elo.Elo;
import link.systemlukas.arenanet.common.elo.Seasons;
import link.systemlukas.arenanet.protocol.Messages;

/**
 * Validates a submitted result and, if valid, commits it in one transaction:
 * match row, season row, players, the locked rating rows, the changed ratings
 * and the team results. The rating math runs inside that transaction, on rating
 * rows locked for update.
 */
public final class ResultProcessor {

    private static final int MAX_NAME = 16;

    private final StatsRepository repository;
    private final ResultValidator validator;

    public ResultProcessor(StatsRepository repository, ResultValidator validator) {
        this.repository = repository;
        this.validator = validator;
    }

    /**
     * What became of one submitted result.
     */
    public sealed interface Outcome permits Outcome.Recorded, Outcome.Duplicate, Outcome.Rejected {

        /**
         * Committed now, with the UTC {@code day} the match ended.
         */
        record Recorded(Messages.MatchRecorded message, LocalDate day) implements Outcome {
        }

        /**
         * Already recorded earlier; {@code message} is the stored record, empty
         * when the repository has none for the match id.
         */
        record Duplicate(Optional<Messages.MatchRecorded> message, LocalDate day) implements Outcome {
        }

        /**
         * Failed validation, with the rejection reason.
         */
        record Rejected(String reason) implements Outcome {
        }
    }

    /**
     * Processes one result entirely, returning what became of it. Database
     * errors surface as {@link StatsException}.
     */
    public Outcome process(Messages.MatchResult result) {
        // Validation runs before any database work, so a rejected result writes nothing.
        Optional<String> rejection = validator.reject(result);
        if (rejection.isPresent()) {
            return new Outcome.Rejected(rejection.get());
        }
        // The UTC end date is used for both a new and a duplicate outcome.
        LocalDate day = Times.utc(result.endedAt()).toLocalDate();
        // The transaction may rerun store after a lock conflict, so store writes only through tx.
        Messages.MatchRecorded recorded = repository.transaction(tx -> store(tx, result));
        if (recorded != null) {
            return new Outcome.Recorded(recorded, day);
        }
        // This read runs after the transaction and outside it. The result is empty when
        // findRecorded finds no joined rows.
        return new Outcome.Duplicate(repository.findRecorded(result.matchId()), day);
    }

    /**
     * The write path of one match, inside the open transaction. Returns the
     * recorded message, or null when the match id was already present.
     */
    private Messages.MatchRecorded store(StatsRepository.Tx tx, Messages.MatchResult r) {
        int season = Seasons.idOf(r.endedAt());
        LocalDateTime ended = Times.utc(r.endedAt());
        // Negative spans become 0, and seconds are truncated and capped at Integer.MAX_VALUE:
        // 90,999 ms gives 90.
        int duration = (int) Math.min(Integer.MAX_VALUE, Math.max(0, (r.endedAt() - r.startedAt()) / 1000));

        // The match row goes in first. An already stored match id ends the work here, before any
        // player or rating is written, and the caller reports a duplicate.
        if (!tx.insertMatch(new StatsRepository.MatchRow(r.matchId(), r.mode(), r.map(), r.arenaId(), season,
                Times.utc(r.startedAt()), ended, duration, r.winnerTeam(), r.reason()))) {
            return null;
        }
        // Later matches of the same season leave the stored season bounds as they are.
        tx.ensureSeason(season,
                Times.utc(Seasons.startMillis(season)), Times.utc(Seasons.endMillis(season)));

        List<Messages.TeamResult> teams = r.teams();
        List<Messages.PlayerResult> ordered = new ArrayList<>();
        Map<UUID, Messages.TeamResult> teamOf = new HashMap<>();
        for (Messages.TeamResult t : teams) {
            for (Messages.PlayerResult p : t.players()) {
                ordered.add(p);
                teamOf.put(p.uuid(), t);
            }
        }
        // One lock order across every transaction keeps two concurrent matches
        // that share players from deadlocking each other.
        ordered.sort(Comparator.comparing(p -> p.uuid().toString()));

        Map<UUID, StatsRepository.RatingRow> current = new HashMap<>();
        Map<UUID, Integer> matchesBefore = new HashMap<>();
        // Player rows and rating rows are touched in that same sorted order.
        for (Messages.PlayerResult p : ordered) {
            tx.upsertPlayer(p.uuid(), cut(p.name(), p.uuid()), ended);
            StatsRepository.RatingRow row = tx.lockRating(p.uuid(), r.mode(), season)
                    .orElseGet(() -> freshRating(tx, p.uuid(), r.mode(), season, ended));
            current.put(p.uuid(), row);
            // This is read before this match is saved, so it counts only earlier matches, across
            // all seasons of the mode.
            matchesBefore.put(p.uuid(), tx.lifetimeMatches(p.uuid(), r.mode()));
        }

        Map<Integer, TeamOutcome> resultOf = outcomes(r);
        Map<UUID, Elo.Change> changes = computeElo(r, current, matchesBefore);

        List<Messages.EloChange> out = new ArrayList<>();
        // Changes are listed in the submitted team and player order.
        for (Messages.TeamResult t : teams) {
            for (Messages.PlayerResult p : t.players()) {
                StatsRepository.RatingRow row = current.get(p.uuid());
                // With no change from computeElo the rating stays as it was, while matches,
                // results, kills and deaths still count.
                Elo.Change c = changes.getOrDefault(p.uuid(),
                        new Elo.Change(p.uuid(), row.elo(), row.elo(), 0));
                TeamOutcome outcome = resultOf.get(t.team());
                tx.saveRating(new StatsRepository.RatingRow(p.uuid(), r.mode(), season, c.after(),
                        Math.max(row.peak(), c.after()),
                        row.matches() + 1,
                        row.wins() + (outcome == TeamOutcome.WIN ? 1 : 0),
                        row.losses() + (outcome == TeamOutcome.LOSS ? 1 : 0),
                        row.draws() + (outcome == TeamOutcome.DRAW ? 1 : 0),
                        row.kills() + p.kills(), row.deaths() + p.deaths(), ended));
                tx.insertMatchPlayer(new StatsRepository.MatchPlayerRow(r.matchId(), p.uuid(), cut(p.name(), p.uuid()),
                        t.team(), t.placement(), p.kills(), p.deaths(),
                        p.coreDamage(), p.resources(), c.before(), c.after()));
                out.add(new Messages.EloChange(p.uuid(), cut(p.name(), p.uuid()), c.before(), c.after(), c.delta()));
            }
        }
        return new Messages.MatchRecorded(r.matchId(), r.mode(), season, r.endedAt(), r.winnerTeam(), out);
    }

    /**
     * A first-time participant in this season; a player who played before starts
     * from their latest rating of an earlier season, soft-reset, and a player who
     * played nothing yet starts at 1000.
     */
    private StatsRepository.RatingRow freshRating(StatsRepository.Tx tx, UUID uuid, String mode, int season,
                                                  LocalDateTime at) {
        int start = tx.latestEloBefore(uuid, mode, season)
                .map(Seasons::softReset)
                .orElse(Elo.START_RATING);
        // Peak starts at the start rating, and every counter starts at zero.
        return new StatsRepository.RatingRow(uuid, mode, season, start, start, 0, 0, 0, 0, 0, 0, at);
    }

    /**
     * Elo needs at least two teams with players; below that no changes are
     * returned and every rating stays as it was.
     */
    private Map<UUID, Elo.Change> computeElo(Messages.MatchResult r, Map<UUID, StatsRepository.RatingRow> current,
                                             Map<UUID, Integer> matchesBefore) {
        List<Elo.TeamInput> inputs = new ArrayList<>();
        for (Messages.TeamResult t : r.teams()) {
            // Empty teams are left out, so they neither take a rank nor count toward the two teams
            // Elo needs.
            if (t.players().isEmpty()) {
                continue;
            }
            List<Elo.Participant> ps = new ArrayList<>();
            for (Messages.PlayerResult p : t.players()) {
                ps.add(new Elo.Participant(p.uuid(), current.get(p.uuid()).elo(),
                        matchesBefore.get(p.uuid())));
            }
            // A declared draw ranks every team equal; otherwise teams rank by placement.
            inputs.add(new Elo.TeamInput(r.winnerTeam() == -1 ? 1 : t.placement(), ps));
        }
        Map<UUID, Elo.Change> out = new HashMap<>();
        // Validation allows teams without players, so fewer than two teams may remain here.
        if (inputs.size() < 2) {
            return out;
        }
        for (List<Elo.Change> team : Elo.compute(inputs)) {
            for (Elo.Change c : team) {
                out.put(c.uuid(), c);
            }
        }
        return out;
    }

    private enum TeamOutcome {WIN, LOSS, DRAW}

    private Map<Integer, TeamOutcome> outcomes(Messages.MatchResult r) {
        Map<Integer, TeamOutcome> out = new HashMap<>();
        // The lowest placement number is best; orElse(1) applies only when there are no teams.
        int best = r.teams().stream().mapToInt(Messages.TeamResult::placement).min().orElse(1);
        // For placements 1, 1, 2 with a named winner, the two teams at 1 draw and the third loses,
        // so the named winner gets no win.
        long atBest = r.teams().stream().filter(t -> t.placement() == best).count();
        for (Messages.TeamResult t : r.teams()) {
            if (r.winnerTeam() == -1) {
                out.put(t.team(), TeamOutcome.DRAW);
            } else if (atBest > 1) {
                // Several teams share the best placement: those draw, the rest lose.
                out.put(t.team(), t.placement() == best ? TeamOutcome.DRAW : TeamOutcome.LOSS);
            } else {
                out.put(t.team(), t.team() == r.winnerTeam() ? TeamOutcome.WIN : TeamOutcome.LOSS);
            }
        }
        return out;
    }

    private static String cut(String name, UUID uuid) {
        if (name == null || name.isBlank()) {
            return uuid.toString().substring(0, 8);
        }
        String n = name.strip();
        // The name is stripped first, then cut to 16 characters: "  AVeryLongPlayerName " gives
        // "AVeryLongPlayerN".
        return n.length() > MAX_NAME ? n.substring(0, MAX_NAME) : n;
    }
}
