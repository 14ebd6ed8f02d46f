/*
 * Creates each table of the stats schema that the connected database lacks, leaving tables that
 * already exist untouched. The CREATE statements sit in a static map filled once; migrate walks it
 * in insertion order on one connection, checks each table name against information_schema, and
 * runs the statement only when no row comes back. Since nothing is ever altered, a changed column
 * in a statement below does not reach a table that already exists. Each call checks every name
 * again, so repeated calls are allowed, and a call after a partial failure creates only what is
 * still missing.
 */
package link.systemlukas.arenanet.stats;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.sql.DataSource;

/**
 * Creates the tables of the stats database that do not exist yet. Times are UTC DATETIME(3), so
 * the session time zone does not shift them and a stored end time keeps its milliseconds.
 */
public final class Migrator {

    /**
     * Insertion order fixes the creation order. Each key must equal the table name in its
     * statement, because the existence check looks up the key and not the SQL.
     */
    private static final Map<String, String> TABLES = new LinkedHashMap<>();

    static {
        TABLES.put("an_matches", """
                CREATE TABLE an_matches (
                  id VARCHAR(36) NOT NULL PRIMARY KEY,
                  mode VARCHAR(16) NOT NULL,
                  map VARCHAR(64) NULL,
                  arena VARCHAR(32) NULL,
                  season INT NOT NULL,
                  started_at DATETIME(3) NOT NULL,
                  ended_at DATETIME(3) NOT NULL,
                  duration_s INT NOT NULL,
                  winner_team INT NOT NULL,
                  reason VARCHAR(16) NULL
                ) ENGINE=InnoDB""");
        TABLES.put("an_seasons", """
                CREATE TABLE an_seasons (
                  id INT NOT NULL PRIMARY KEY,
                  starts_at DATETIME(3) NOT NULL,
                  ends_at DATETIME(3) NOT NULL
                ) ENGINE=InnoDB""");
        TABLES.put("an_players", """
                CREATE TABLE an_players (
                  uuid CHAR(36) NOT NULL PRIMARY KEY,
                  name VARCHAR(16) NOT NULL,
                  first_seen DATETIME(3) NOT NULL,
                  last_seen DATETIME(3) NOT NULL
                ) ENGINE=InnoDB""");
        // The composite key keeps one rating row per player, per mode, per season.
        TABLES.put("an_ratings", """
                CREATE TABLE an_ratings (
                  uuid CHAR(36) NOT NULL,
                  mode VARCHAR(16) NOT NULL,
                  season INT NOT NULL,
                  elo INT NOT NULL,
                  peak INT NOT NULL,
                  matches INT NOT NULL,
                  wins INT NOT NULL,
                  losses INT NOT NULL,
                  draws INT NOT NULL,
                  kills INT NOT NULL,
                  deaths INT NOT NULL,
                  updated_at DATETIME(3) NOT NULL,
                  PRIMARY KEY (uuid, mode, season)
                ) ENGINE=InnoDB""");
        // The key lets each player appear at most once in a match.
        TABLES.put("an_match_players", """
                CREATE TABLE an_match_players (
                  match_id VARCHAR(36) NOT NULL,
                  uuid CHAR(36) NOT NULL,
                  name VARCHAR(16) NOT NULL,
                  team INT NOT NULL,
                  placement INT NOT NULL,
                  kills INT NOT NULL,
                  deaths INT NOT NULL,
                  core_damage INT NOT NULL,
                  resources INT NOT NULL,
                  elo_before INT NOT NULL,
                  elo_after INT NOT NULL,
                  PRIMARY KEY (match_id, uuid)
                ) ENGINE=InnoDB""");
    }

    private final DataSource dataSource;

    public Migrator(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    /**
     * Returns how many tables this call created; SQL errors surface as {@link StatsException}.
     */
    public int migrate() {
        // Counts only tables created by this call. A schema that is already complete gives 0.
        int applied = 0;
        // One connection carries both statements; try-with-resources closes them before the
        // connection, even on failure.
        try (Connection c = dataSource.getConnection();
             PreparedStatement exists = c.prepareStatement("SELECT 1 FROM information_schema.tables"
                     + " WHERE table_schema = DATABASE() AND table_name = ?");
             Statement create = c.createStatement()) {
            for (Map.Entry<String, String> table : TABLES.entrySet()) {
                // DATABASE() limits the lookup to the schema named in the connection, so a
                // same-named table in another schema does not count.
                exists.setString(1, table.getKey());
                try (ResultSet rs = exists.executeQuery()) {
                    // Any row means the table exists; the result set is closed before the next
                    // name reuses the prepared query.
                    if (rs.next()) {
                        continue;
                    }
                }
                // MariaDB commits each CREATE TABLE by itself, so tables created before a later
                // failure remain.
                create.execute(table.getValue());
                applied++;
            }
            return applied;
        } catch (SQLException e) {
            // Keeps the vendor error code in the message; the retryable flag comes from
            // SqlErrors.isUnavailable for this error.
            throw new StatsException("database error " + e.getErrorCode() + ": " + e.getMessage(),
                    e, SqlErrors.isUnavailable(e));
        }
    }
}
