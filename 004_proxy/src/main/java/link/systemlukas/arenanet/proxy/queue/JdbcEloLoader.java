/*
 * Loads one batch of ratings from an_ratings through a read-only MariaDB pool. One query fetches
 * the mode's rows for all players up to the current season, newest season first. The first row per
 * player wins, and a rating from an older season is passed through Seasons.softReset. Players with
 * no row are left out of the result, and close shuts the pool.
 */
package link.systemlukas.arenanet.proxy.queue;

import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.LongSupplier;

import link.systemlukas.arenanet.common.elo.Seasons;
import link.systemlukas.arenanet.protocol.GameMode;
import link.systemlukas.arenanet.proxy.config.ProxyConfig;

/** Reads {@code an_ratings} on a read-only pool of its own. */
public final class JdbcEloLoader implements CachedEloProvider.Loader, AutoCloseable {
    private final HikariDataSource dataSource;
    private final LongSupplier clock;

    public JdbcEloLoader(ProxyConfig.Database db, LongSupplier clock) {
        HikariConfig hc = new HikariConfig();
        hc.setPoolName("arenanet-proxy-ratings");
        hc.setDriverClassName("org.mariadb.jdbc.Driver");
        hc.setJdbcUrl(db.url());
        hc.setUsername(db.user());
        hc.setPassword(db.password());
        hc.setMaximumPoolSize(db.poolSize());
        // With no idle minimum and an initialization fail timeout of -1, the pool is built even
        // when the database is unreachable. Each getConnection then fails with an SQLException
        // after the 2-second connection timeout.
        hc.setMinimumIdle(0);
        hc.setConnectionTimeout(2_000);
        hc.setInitializationFailTimeout(-1);  // start without a database
        hc.setReadOnly(true);
        this.dataSource = new HikariDataSource(hc);
        this.clock = clock;
    }

    @Override
    public Map<UUID, Integer> load(GameMode mode, Collection<UUID> players) throws SQLException {
        // Returns early because an empty batch would produce an invalid IN () clause.
        if (players.isEmpty()) {
            return Map.of();
        }
        int current = Seasons.idOf(clock.getAsLong());
        // For three players this yields "?,?,?".
        String placeholders = String.join(",", Collections.nCopies(players.size(), "?"));
        String sql = "SELECT uuid, season, elo FROM an_ratings"
                + " WHERE mode = ? AND uuid IN (" + placeholders + ") AND season <= ?"
                + " ORDER BY season DESC";
        Map<UUID, Integer> out = new HashMap<>();
        try (Connection c = dataSource.getConnection();
             PreparedStatement ps = c.prepareStatement(sql)) {
            // Binding order follows the SQL: mode first, then one UUID per placeholder, then the
            // season bound. For three players that is indexes 1, 2 to 4, and 5, which is where i
            // ends after the loop.
            int i = 1;
            ps.setString(i++, mode.id());
            for (UUID p : players) {
                ps.setString(i++, p.toString());
            }
            ps.setInt(i, current);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    // A malformed uuid column throws IllegalArgumentException, not SQLException,
                    // and that propagates to the caller.
                    UUID uuid = UUID.fromString(rs.getString(1));
                    // This skip depends on ORDER BY season DESC, so the first row seen is the
                    // newest season at or before the current one.
                    if (out.containsKey(uuid)) {
                        continue;  // newest season first
                    }
                    int elo = rs.getInt(3);
                    // A rating that was not updated this season is carried over
                    // and softened.
                    int season = rs.getInt(2);
                    out.put(uuid, season == current ? elo : Seasons.softReset(elo));
                }
            }
        }
        return out;
    }

    @Override
    public void close() {
        dataSource.close();
    }
}
