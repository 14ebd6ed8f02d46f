package link.systemlukas.arenanet.lobby.leaderboard;

import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import link.systemlukas.arenanet.common.Env;
import link.systemlukas.arenanet.common.elo.Seasons;
import link.systemlukas.arenanet.lobby.config.LobbyConfig;
import link.systemlukas.arenanet.lobby.config.Settings;
import link.systemlukas.arenanet.protocol.GameMode;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

/**
 * Season and peak rankings read from the stats database ({@code an_ratings}, names from
 * {@code an_players}) on a read-only pool, always off the main thread. Without
 * {@code ARENANET_DB_PASSWORD} there is no database and the boards say so.
 */
public final class LeaderboardService {

    private static final int TOP = 10;

    /** A player's standing in the mode they played most this season; rank 0 = unranked. */
    public record Standing(String mode, int elo, int rank) {
    }

    private final Plugin plugin;
    private final Settings settings;
    private final HikariDataSource dataSource;
    private final LeaderboardCache cache = new LeaderboardCache();
    private final Map<UUID, Standing> standings = new ConcurrentHashMap<>();

    public LeaderboardService(Plugin plugin, Settings settings, Env env) {
        this.plugin = plugin;
        this.settings = settings;
        String password = env.get("ARENANET_DB_PASSWORD", null);
        HikariDataSource ds = null;
        if (password != null) {
            LobbyConfig.Leaderboard lb = settings.config().leaderboard();
            HikariConfig hc = new HikariConfig();
            hc.setPoolName("arenanet-lobby-leaderboard");
            hc.setDriverClassName("org.mariadb.jdbc.Driver");
            hc.setJdbcUrl(env.get("ARENANET_DB_URL", "jdbc:mariadb://arenanet-mariadb:3306/arenanet"));
            hc.setUsername(env.get("ARENANET_DB_USER", "arenanet"));
            hc.setPassword(password);
            hc.setMaximumPoolSize(lb.poolSize());
            hc.setMinimumIdle(0);
            hc.setConnectionTimeout(lb.connectTimeoutMs());
            hc.setInitializationFailTimeout(-1); // start without a reachable database
            hc.setReadOnly(true);
            try {
                ds = new HikariDataSource(hc);
            } catch (RuntimeException e) {
                plugin.getLogger().warning("No leaderboard database: " + e.getMessage());
            }
        }
        this.dataSource = ds;
    }

    public boolean hasDatabase() {
        return dataSource != null;
    }

    public LeaderboardCache cache() {
        return cache;
    }

    /** Refreshes every mode now and then every refresh-seconds. */
    public void start() {
        if (!hasDatabase()) return;
        long period = settings.config().leaderboard().refreshSeconds() * 20L;
        Bukkit.getScheduler().runTaskTimerAsynchronously(plugin, this::refresh, 0L, period);
    }

    /** A refresh off the main thread, plus the standings of the players online. */
    public void refreshSoon() {
        if (!hasDatabase()) return;
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            refresh();
            for (UUID id : standings.keySet()) loadStanding(id);
        });
    }

    public Optional<Standing> standing(UUID player) {
        return Optional.ofNullable(standings.get(player));
    }

    public void loadStandingSoon(UUID player) {
        if (hasDatabase()) Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> loadStanding(player));
    }

    public void forget(UUID player) {
        standings.remove(player);
    }

    public void close() {
        if (dataSource != null) dataSource.close();
    }

    private int season() {
        String s = settings.config().leaderboard().season();
        return s.equals("auto") ? Seasons.idOf(System.currentTimeMillis()) : Integer.parseInt(s);
    }

    private void refresh() {
        int season = season();
        try (Connection c = dataSource.getConnection()) {
            for (GameMode mode : GameMode.ALL) {
                cache.put(mode.id(), new LeaderboardSnapshot(season, top(c, mode, season, "elo"),
                        top(c, mode, season, "peak")), System.currentTimeMillis());
            }
            cache.failing(false);
        } catch (SQLException e) {
            cache.failing(true);
            plugin.getLogger().fine("Leaderboard refresh failed: " + e.getMessage());
        }
    }

    /** {@code column} is elo or peak; each entry is ranked by its position in the ordered list. */
    private List<LeaderboardEntry> top(Connection c, GameMode mode, int season, String column) throws SQLException {
        String sql = "SELECT r.uuid, p.name, r." + column + ", r.wins, r.losses FROM an_ratings r"
                + " LEFT JOIN an_players p ON p.uuid = r.uuid WHERE r.mode = ? AND r.season = ?"
                + " ORDER BY r." + column + " DESC, r.uuid LIMIT " + TOP;
        List<LeaderboardEntry> out = new ArrayList<>();
        try (PreparedStatement ps = c.prepareStatement(sql)) {
            ps.setQueryTimeout(settings.config().leaderboard().queryTimeoutSeconds());
            ps.setString(1, mode.id());
            ps.setInt(2, season);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    out.add(new LeaderboardEntry(out.size() + 1, UUID.fromString(rs.getString(1)), rs.getString(2),
                            rs.getInt(3), rs.getInt(4), rs.getInt(5)));
                }
            }
        }
        return List.copyOf(out);
    }

    private void loadStanding(UUID player) {
        int season = season();
        int timeout = settings.config().leaderboard().queryTimeoutSeconds();
        try (Connection c = dataSource.getConnection();
             PreparedStatement own = c.prepareStatement("SELECT mode, elo FROM an_ratings WHERE uuid = ? AND season = ?"
                     + " ORDER BY matches DESC, elo DESC LIMIT 1");
             PreparedStatement higher = c.prepareStatement(
                     "SELECT COUNT(*) FROM an_ratings WHERE mode = ? AND season = ? AND elo > ?")) {
            own.setQueryTimeout(timeout);
            higher.setQueryTimeout(timeout);
            own.setString(1, player.toString());
            own.setInt(2, season);
            try (ResultSet rs = own.executeQuery()) {
                if (!rs.next()) {
                    standings.remove(player);
                    return;
                }
                String mode = rs.getString(1);
                int elo = rs.getInt(2);
                higher.setString(1, mode);
                higher.setInt(2, season);
                higher.setInt(3, elo);
                try (ResultSet count = higher.executeQuery()) {
                    count.next();
                    standings.put(player, new Standing(mode, elo, count.getInt(1) + 1));
                }
            }
        } catch (SQLException e) {
            plugin.getLogger().fine("Could not load the standing of " + player + ": " + e.getMessage());
        }
    }
}
