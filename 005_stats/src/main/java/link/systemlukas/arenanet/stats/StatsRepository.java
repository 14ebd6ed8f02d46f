package link.systemlukas.arenanet.stats;

import java.time.LocalDateTime;
import java.util.Optional;
import java.util.UUID;

import link.systemlukas.arenanet.protocol.Messages;

/**
 * Persistence abstraction of {@code arenanet-stats}. {@link #transaction} makes
 * every implementation atomic by contract: either the whole unit of work
 * committed or nothing did. Implementations throw {@link StatsException} so the
 * worker can tell retryable database outages from permanent problems.
 */
public interface StatsRepository {
    /**
     * Runs the work inside one transaction; commits when it returns normally,
     * rolls back when it throws.
     */
    <T> T transaction(TxWork<T> work);

    /**
     * Idempotency lookup outside of any transaction: the confirmation of an
     * already processed match, if one exists.
     */
    Optional<Messages.MatchRecorded> findRecorded(String matchId);

    /** Work bound to one transaction. */
    interface TxWork<T> {
        /**
         * The Tx is only valid during this call; once it returns, the transaction has been
         * committed or rolled back.
         */
        T run(Tx tx);
    }

    /** The database operations of one transaction. */
    interface Tx {
        /** {@code false} when the match id already existed. */
        boolean insertMatch(MatchRow match);

        /** Creates the season for this match when it does not exist yet. */
        void ensureSeason(int seasonNumber, LocalDateTime startsAt, LocalDateTime endsAt);

        /**
         * Inserts the player or updates the stored name and last-seen time.
         */
        void upsertPlayer(UUID uuid, String name, LocalDateTime seenAt);

        /** The player rating row, locked against concurrent updates. */
        Optional<RatingRow> lockRating(UUID uuid, String mode, int season);

        /** The latest rating recorded before the given season. */
        Optional<Integer> latestEloBefore(UUID uuid, String mode, int beforeSeason);

        /** Matches already recorded for this mode across all seasons. */
        int lifetimeMatches(UUID uuid, String mode);

        /**
         * Expected after lockRating in the same transaction, so the row lock covers the read and
         * the write.
         */
        void saveRating(RatingRow rating);

        /**
         * Each row carries eloBefore and eloAfter, so the rating change per player and match can
         * be read from it.
         */
        void insertMatchPlayer(MatchPlayerRow row);
    }

    /** One stored match. */
    record MatchRow(String id, String mode, String map, String arena, int season,
                    LocalDateTime startedAt, LocalDateTime endedAt, int durationSeconds,
                    int winnerTeam, String reason) {
    }

    /**
     * One player's rating per (player, mode, season); also the row locked while
     * a result is processed.
     */
    record RatingRow(UUID uuid, String mode, int season, int elo, int peak,
                     int matches, int wins, int losses, int draws, int kills, int deaths,
                     LocalDateTime updatedAt) {
    }

    /** One player's stats and rating change in one match. */
    record MatchPlayerRow(String matchId, UUID uuid, String name, int team, int placement,
                          int kills, int deaths, int coreDamage, int resources,
                          int eloBefore, int eloAfter) {
    }
}
