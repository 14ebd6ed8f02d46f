package link.systemlukas.arenanet.stats;

import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.LongSupplier;

import link.systemlukas.arenanet.protocol.GameMode;
import link.systemlukas.arenanet.protocol.Messages;

/**
 * Hard checks on a submitted result before anything is stored: unknown mode,
 * inconsistent team and placement data, oversized values, or timestamps that
 * are out of order or too far in the future. The clock is injected.
 */
public final class ResultValidator {

    /**
     * How far past the clock a result may end; a result timestamped further
     * ahead is rejected.
     */
    static final long MAX_FUTURE_MS = 60L * 60 * 1000;

    /**
     * Upper bound for any single per-player statistic.
     */
    static final int MAX_STAT = 1_000_000;

    private final LongSupplier clock;

    public ResultValidator(LongSupplier clock) {
        this.clock = clock;
    }

    /**
     * Returns an empty optional when the result is acceptable, otherwise a short
     * machine-readable rejection reason.
     */
    public Optional<String> reject(Messages.MatchResult r) {
        if (r == null) {
            return Optional.of("empty");
        }
        // The limit is 36 characters, the length of a UUID string.
        if (r.matchId() == null || r.matchId().isBlank() || r.matchId().length() > 36) {
            return Optional.of("bad_match_id");
        }
        GameMode mode = GameMode.find(r.mode()).orElse(null);
        if (mode == null) {
            return Optional.of("unknown_mode");
        }
        // These fields may be null; only their length is capped.
        if ((r.arenaId() != null && r.arenaId().length() > 32)
                || (r.map() != null && r.map().length() > 64)
                || (r.reason() != null && r.reason().length() > 16)) {
            return Optional.of("field_too_long");
        }
        // Start must be positive and the end not earlier than it; equal times pass. The end may
        // lie up to 3,600,000 ms past the clock.
        if (r.startedAt() <= 0 || r.endedAt() < r.startedAt()
                || r.endedAt() > clock.getAsLong() + MAX_FUTURE_MS) {
            return Optional.of("bad_timestamps");
        }
        List<Messages.TeamResult> teams = r.teams();
        // The team count must lie between 2 and the mode's team count, so a mode with fewer than
        // two teams accepts nothing.
        if (teams == null || teams.size() < 2 || teams.size() > mode.teams()) {
            return Optional.of("bad_team_count");
        }
        Set<Integer> indexes = new HashSet<>();
        Set<UUID> players = new HashSet<>();
        int bestPlacement = Integer.MAX_VALUE;
        // This stays null when winnerTeam names no submitted team, which rejects the result below
        // unless it is -1.
        Integer winnerPlacement = null;
        for (Messages.TeamResult t : teams) {
            // Indexes run from 0 to mode.teams() - 1, and each appears once.
            if (t == null || t.team() < 0 || t.team() >= mode.teams() || !indexes.add(t.team())) {
                return Optional.of("bad_team_index");
            }
            // Placements may repeat; equal placements are ties.
            if (t.placement() < 1 || t.placement() > mode.teams()) {
                return Optional.of("bad_placement");
            }
            bestPlacement = Math.min(bestPlacement, t.placement());
            if (t.team() == r.winnerTeam()) {
                winnerPlacement = t.placement();
            }
            // An empty team passes here; only the total number of players across all teams must be
            // nonzero.
            if (t.players() == null || t.players().size() > mode.teamSize()) {
                return Optional.of("bad_team_size");
            }
            for (Messages.PlayerResult p : t.players()) {
                // A player may appear only once across all teams.
                if (p == null || p.uuid() == null || !players.add(p.uuid())) {
                    return Optional.of("bad_player");
                }
                // Each statistic must lie in 0..MAX_STAT inclusive.
                if (p.kills() < 0 || p.deaths() < 0 || p.coreDamage() < 0 || p.resources() < 0
                        || p.kills() > MAX_STAT || p.deaths() > MAX_STAT
                        || p.coreDamage() > MAX_STAT || p.resources() > MAX_STAT) {
                    return Optional.of("bad_stats");
                }
            }
        }
        if (players.isEmpty()) {
            return Optional.of("no_players");
        }
        // A named winner must hold the best placement; a draw (-1) carries no winner.
        if (r.winnerTeam() != -1
                && (winnerPlacement == null || winnerPlacement != bestPlacement)) {
            return Optional.of("bad_winner");
        }
        return Optional.empty();
    }
}
