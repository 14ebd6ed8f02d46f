package link.systemlukas.arenanet.game.arena;

import java.util.HashMap;
import java.util.Map;

import link.systemlukas.arenanet.common.Metrics;
import link.systemlukas.arenanet.game.match.MatchSession;
import link.systemlukas.arenanet.game.match.PlayerState;
import link.systemlukas.arenanet.game.match.TeamRuntime;
import link.systemlukas.arenanet.protocol.ArenaStatus;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * Game metric families on the shared registry. All names carry the arenanet_ prefix.
 *
 * <p>Gauges are read on the metrics thread, where server state must not be touched, so sample()
 * copies what they show into volatile fields on the server thread once a second.
 */
public final class GameMetrics {

    private final Metrics metrics;
    private final JavaPlugin plugin;

    private volatile ArenaStatus status = ArenaStatus.STARTING;
    private volatile int playersAlive;
    private volatile int worlds;
    private volatile Map<String, Double> coreHp = Map.of();
    private volatile double lastDuration;

    /** The kill counter is registered here with its help text; kill() looks it up with empty help. */
    public GameMetrics(Metrics metrics, JavaPlugin plugin) {
        this.metrics = metrics;
        this.plugin = plugin;
        metrics.counter("arenanet_game_kills_total", "Credited kills");
        metrics.gauge("arenanet_game_last_match_seconds", "Duration of the last finished match",
                () -> lastDuration);
        metrics.gauge("arenanet_game_players_alive", "Living players in the running match",
                () -> (double) playersAlive);
        metrics.gauge("arenanet_game_worlds_loaded", "Worlds loaded on this server", () -> (double) worlds);
        metrics.labelledGauge("arenanet_game_status", "1 for the arena's current status", () -> {
            Map<String, Double> out = new HashMap<>();
            for (ArenaStatus s : ArenaStatus.values()) {
                out.put(Metrics.labels("status", s.name()), s == status ? 1.0 : 0.0);
            }
            return out;
        });
        metrics.labelledGauge("arenanet_game_core_hp", "Core HP per team in the match", () -> coreHp);
    }

    public void kill() {
        metrics.counter("arenanet_game_kills_total", "").add(1);
    }

    /** result is win, draw, forfeit or cancelled. */
    public void matchFinished(String result) {
        metrics.inc("arenanet_game_matches_finished_total", "Finished matches by result", "result", result);
    }

    public void lastDuration(double seconds) {
        lastDuration = seconds;
    }

    /** Copies the current state for the gauges; the session is null between matches. */
    public void sample(ArenaStatus status, MatchSession session) {
        this.status = status;
        this.worlds = plugin.getServer().getWorlds().size();
        if (session == null) {
            playersAlive = 0;
            coreHp = Map.of();
            return;
        }
        int alive = 0;
        for (PlayerState p : session.players()) {
            if (p.alive()) alive++;
        }
        Map<String, Double> hp = new HashMap<>();
        for (TeamRuntime t : session.teams()) {
            hp.put(Metrics.labels("team", t.color().id()), t.core().hp());
        }
        playersAlive = alive;
        coreHp = hp;
    }
}
