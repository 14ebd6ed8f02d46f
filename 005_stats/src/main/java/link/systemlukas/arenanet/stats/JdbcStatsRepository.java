/*
 * Stores match results in a SQL database through JDBC and reads one recorded match back.
 * transaction runs the caller's work on a single connection with auto-commit off, passing it a
 * JdbcTx bound to that connection, then commits. JdbcTx methods turn SQLException into the
 * unchecked WrappedSql so they fit inside the work lambda, and the retry loop unwraps it to check
 * for a lock conflict. Any failure rolls back first; the loop then retries or converts the error
 * through wrap. findRecorded uses its own connection, outside any transaction.
 */
package link.systemlukas.arenanet.stats;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import javax.sql.DataSource;

import link.systemlukas.arenanet.protocol.Messages;

/**
 * The JDBC implementation of {@link StatsRepository} over a {@link DataSource}.
 * Every {@code transaction} opens its connection, runs the work, and commits; a
 * lock conflict rolls back and retries the whole block a bounded number of times
 * before failing.
 */
public final class JdbcStatsRepository implements StatsRepository {

    /**
     * Counts total attempts, not extra ones: attempts 1 to 3 retry on a lock conflict and attempt
     * 4 rethrows, so the work runs at most four times.
     */
    private static final int LOCK_RETRIES = 4;

    private final DataSource dataSource;

    public JdbcStatsRepository(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    @Override
    public <T> T transaction(TxWork<T> work) {
        // The loop has no exit condition; each pass returns the result, continues after a
        // retryable lock conflict, or throws.
        for (int attempt = 1; ; attempt++) {
            // Each attempt asks the DataSource for its own connection and closes it at the end of
            // the block, so a retry never reuses the failed one.
            try (Connection c = dataSource.getConnection()) {
                c.setAutoCommit(false);
                try {
                    // A lock conflict reruns this call, so anything the work does outside tx
                    // happens once per attempt.
                    T result = work.run(new JdbcTx(c));
                    // A failing commit lands in the catch below and is rolled back like a failure
                    // of the work.
                    c.commit();
                    return result;
                } catch (RuntimeException | SQLException e) {
                    // Undoes the partial writes before the connection closes; a failing rollback
                    // is swallowed so the original error is what gets rethrown.
                    rollbackQuietly(c);
                    throw e;
                }
            } catch (SQLException e) {
                // Reached by a raw SQLException from getConnection, setAutoCommit, commit or the
                // work itself; any other RuntimeException propagates unchanged after its rollback.
                if (SqlErrors.isLockConflict(e) && attempt < LOCK_RETRIES) {
                    continue;
                }
                throw wrap(e);
            } catch (WrappedSql w) {
                // WrappedSql comes from the JdbcTx methods, so the same lock-conflict test runs on
                // the unwrapped cause.
                if (SqlErrors.isLockConflict(w.sql) && attempt < LOCK_RETRIES) {
                    continue;
                }
                throw wrap(w.sql);
            }
        }
    }

    @Override
    public Optional<Messages.MatchRecorded> findRecorded(String matchId) {
        // The inner join yields one row per player, each repeating the match columns; a match with
        // no player rows reads as not found.
        String sql = """
                SELECT m.mode, m.season, m.ended_at, m.winner_team,
                       mp.uuid, mp.name, mp.elo_before, mp.elo_after
                FROM an_matches m
                JOIN an_match_players mp ON mp.match_id = m.id
                WHERE m.id = ?
                ORDER BY mp.team, mp.uuid""";
        try (Connection c = dataSource.getConnection(); PreparedStatement ps = c.prepareStatement(sql)) {
            ps.setString(1, matchId);
            try (ResultSet rs = ps.executeQuery()) {
                List<Messages.EloChange> changes = new ArrayList<>();
                // mode stays null only when no row came back, which is what turns into
                // Optional.empty below.
                String mode = null;
                int season = 0;
                long endedAt = 0;
                int winner = -1;
                while (rs.next()) {
                    // The match columns are overwritten on every row with the same values, so the
                    // last row's copy is kept.
                    mode = rs.getString(1);
                    season = rs.getInt(2);
                    endedAt = Times.millis(rs.getObject(3, LocalDateTime.class));
                    winner = rs.getInt(4);
                    int before = rs.getInt(7);
                    int after = rs.getInt(8);
                    // The delta is derived here rather than stored: elo_before 1000 and elo_after
                    // 1016 give 16.
                    changes.add(new Messages.EloChange(UUID.fromString(rs.getString(5)), rs.getString(6), before, after, after - before));
                }
                return mode == null
                        ? Optional.empty()
                        : Optional.of(new Messages.MatchRecorded(matchId, mode, season, endedAt, winner, changes));
            }
        } catch (SQLException e) {
            throw wrap(e);
        }
    }

    private static void rollbackQuietly(Connection c) {
        try {
            c.rollback();
        } catch (SQLException ignored) {
        }
    }

    /**
     * Carries a checked SQLException out of the {@link TxWork} lambda so the
     * retry loop can inspect the error code.
     */
    private static final class WrappedSql extends RuntimeException {
        private static final long serialVersionUID = 1L;

        /**
         * Transient, so this field is lost on serialization; the same exception is also kept as
         * the cause via super.
         */
        final transient SQLException sql;

        WrappedSql(SQLException sql) {
            super(sql);
            this.sql = sql;
        }
    }

    private static StatsException wrap(SQLException e) {
        // Passes SqlErrors.isUnavailable's verdict on the error as the third argument alongside
        // the code and message.
        return new StatsException("database error " + e.getErrorCode() + ": " + e.getMessage(),
                e, SqlErrors.isUnavailable(e));
    }

    /**
     * JDBC operations of one open transaction. SQL failures surface as
     * {@link WrappedSql} so the caller can see the SQL error code.
     */
    private static final class JdbcTx implements Tx {

        private final Connection c;

        JdbcTx(Connection c) {
            this.c = c;
        }

        @Override
        public boolean insertMatch(MatchRow m) {
            String sql = "INSERT INTO an_matches (id, mode, map, arena, season, started_at, ended_at,"
                    + " duration_s, winner_team, reason) VALUES (?,?,?,?,?,?,?,?,?,?)";
            try (PreparedStatement ps = c.prepareStatement(sql)) {
                ps.setString(1, m.id());
                ps.setString(2, m.mode());
                ps.setString(3, m.map());
                ps.setString(4, m.arena());
                ps.setInt(5, m.season());
                ps.setObject(6, m.startedAt());
                ps.setObject(7, m.endedAt());
                ps.setInt(8, m.durationSeconds());
                ps.setInt(9, m.winnerTeam());
                ps.setString(10, m.reason());
                ps.executeUpdate();
                return true;
            } catch (SQLException e) {
                // A duplicate match id returns false instead of throwing, so the caller can treat
                // the match as already recorded while the transaction stays open.
                if (SqlErrors.isDuplicateKey(e)) {
                    return false;
                }
                throw new WrappedSql(e);
            }
        }

        @Override
        public void ensureSeason(int season, LocalDateTime startsAt, LocalDateTime endsAt) {
            // The no-op update keeps an existing season row and its bounds untouched instead of
            // failing on the duplicate id.
            update("INSERT INTO an_seasons (id, starts_at, ends_at) VALUES (?,?,?)"
                    + " ON DUPLICATE KEY UPDATE id = id", season, startsAt, endsAt);
        }

        @Override
        public void upsertPlayer(UUID uuid, String name, LocalDateTime seenAt) {
            // Keeps out-of-order submissions from moving a player backwards: the name changes only
            // if the new sighting is not older, last_seen only grows and first_seen only shrinks.
            update("INSERT INTO an_players (uuid, name, first_seen, last_seen) VALUES (?,?,?,?)"
                            + " ON DUPLICATE KEY UPDATE name = IF(VALUES(last_seen) >= last_seen, VALUES(name), name),"
                            + " last_seen = GREATEST(last_seen, VALUES(last_seen)),"
                            + " first_seen = LEAST(first_seen, VALUES(first_seen))",
                    uuid.toString(), name, seenAt, seenAt);
        }

        @Override
        public Optional<RatingRow> lockRating(UUID uuid, String mode, int season) {
            // FOR UPDATE holds the rating row until commit, so a concurrent transaction for the
            // same player, mode and season waits here.
            String sql = "SELECT elo, peak, matches, wins, losses, draws, kills, deaths, updated_at"
                    + " FROM an_ratings WHERE uuid = ? AND mode = ? AND season = ? FOR UPDATE";
            try (PreparedStatement ps = c.prepareStatement(sql)) {
                ps.setString(1, uuid.toString());
                ps.setString(2, mode);
                ps.setInt(3, season);
                try (ResultSet rs = ps.executeQuery()) {
                    if (!rs.next()) {
                        return Optional.empty();
                    }
                    return Optional.of(new RatingRow(uuid, mode, season,
                            rs.getInt(1), rs.getInt(2), rs.getInt(3), rs.getInt(4),
                            rs.getInt(5), rs.getInt(6), rs.getInt(7), rs.getInt(8),
                            rs.getObject(9, LocalDateTime.class)));
                }
            } catch (SQLException e) {
                throw new WrappedSql(e);
            }
        }

        @Override
        public Optional<Integer> latestEloBefore(UUID uuid, String mode, int season) {
            // Only strictly earlier seasons match, newest first; a player with none gets an empty
            // result.
            String sql = "SELECT elo FROM an_ratings WHERE uuid = ? AND mode = ? AND season < ?"
                    + " ORDER BY season DESC LIMIT 1";
            try (PreparedStatement ps = c.prepareStatement(sql)) {
                ps.setString(1, uuid.toString());
                ps.setString(2, mode);
                ps.setInt(3, season);
                try (ResultSet rs = ps.executeQuery()) {
                    return rs.next() ? Optional.of(rs.getInt(1)) : Optional.empty();
                }
            } catch (SQLException e) {
                throw new WrappedSql(e);
            }
        }

        @Override
        public int lifetimeMatches(UUID uuid, String mode) {
            // COALESCE turns a player with no rating rows into 0; the sum spans every season of
            // the mode.
            String sql = "SELECT COALESCE(SUM(matches), 0) FROM an_ratings WHERE uuid = ? AND mode = ?";
            try (PreparedStatement ps = c.prepareStatement(sql)) {
                ps.setString(1, uuid.toString());
                ps.setString(2, mode);
                try (ResultSet rs = ps.executeQuery()) {
                    return rs.next() ? rs.getInt(1) : 0;
                }
            } catch (SQLException e) {
                throw new WrappedSql(e);
            }
        }

        @Override
        public void saveRating(RatingRow r) {
            // Overwrites every counter with the values in r, so the caller must pass the new
            // totals, not increments.
            update("INSERT INTO an_ratings (uuid, mode, season, elo, peak, matches, wins, losses,"
                            + " draws, kills, deaths, updated_at) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)"
                            + " ON DUPLICATE KEY UPDATE elo = VALUES(elo), peak = VALUES(peak),"
                            + " matches = VALUES(matches), wins = VALUES(wins),"
                            + " losses = VALUES(losses), draws = VALUES(draws),"
                            + " kills = VALUES(kills), deaths = VALUES(deaths),"
                            + " updated_at = VALUES(updated_at)",
                    r.uuid().toString(), r.mode(), r.season(), r.elo(), r.peak(), r.matches(),
                    r.wins(), r.losses(), r.draws(), r.kills(), r.deaths(), r.updatedAt());
        }

        @Override
        public void insertMatchPlayer(MatchPlayerRow r) {
            // A plain insert: a duplicate row raises an error that becomes WrappedSql and fails
            // the transaction.
            update("INSERT INTO an_match_players (match_id, uuid, name, team, placement, kills,"
                            + " deaths, core_damage, resources, elo_before, elo_after)"
                            + " VALUES (?,?,?,?,?,?,?,?,?,?,?)",
                    r.matchId(), r.uuid().toString(), r.name(), r.team(), r.placement(),
                    r.kills(), r.deaths(), r.coreDamage(), r.resources(),
                    r.eloBefore(), r.eloAfter());
        }

        /**
         * Parameters are bound by position from 1, so params must follow the placeholder order of
         * sql exactly.
         */
        private void update(String sql, Object... params) {
            try (PreparedStatement ps = c.prepareStatement(sql)) {
                for (int i = 0; i < params.length; i++) {
                    ps.setObject(i + 1, params[i]);
                }
                ps.executeUpdate();
            } catch (SQLException e) {
                throw new WrappedSql(e);
            }
        }
    }
}
