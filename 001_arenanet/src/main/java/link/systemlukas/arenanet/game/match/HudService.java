/*
 * Builds and keeps up the match display: a sidebar and tab-list framing for each attached player,
 * plus one boss bar per team showing its core's health. start creates the bars, attach gives a
 * player a board and shows them the bars, and tick redraws the bars and every board at most once
 * per whole match second. Each redraw builds the sidebar lines fresh from session state: time
 * left, zone state, and each team's core health and its count of living online members. close
 * detaches players and disposes any boards still held.
 */
package link.systemlukas.arenanet.game.match;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import link.systemlukas.arenanet.game.hud.Sidebar;
import link.systemlukas.arenanet.game.model.TeamColor;
import link.systemlukas.arenanet.game.text.Msg;
import link.systemlukas.arenanet.game.zone.ZoneSchedule;

import net.kyori.adventure.bossbar.BossBar;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.TextColor;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * The match's presentation layer: one sidebar + tab per player, one boss bar per team core.
 * Everything here is derived from {@link MatchSession} state — this class never mutates it.
 */
public final class HudService {

    private final MatchSession session;
    /**
     * One sidebar per attached player, keyed by UUID so close can still dispose the boards of
     * players who have gone offline.
     */
    private final Map<UUID, Sidebar> boards = new HashMap<>();
    /**
     * Insertion-ordered, so the bars keep the team order used by start.
     */
    private final Map<TeamColor, BossBar> bars = new LinkedHashMap<>();
    /**
     * The last whole second drawn; it starts at -1 so the first tick, even at second 0, redraws.
     */
    private long lastSecond = -1;

    public HudService(MatchSession session) {
        this.session = session;
    }

    public void start() {
        for (TeamRuntime t : session.teams()) {
            bars.put(t.color(), BossBar.bossBar(Component.empty(), 1f,
                    TeamStyle.bossColor(t.color()), BossBar.Overlay.NOTCHED_10));
        }
        refreshBars();
    }

    /** Gives a player the sidebar, tab framing and bars. */
    public void attach(Player p, PlayerState ps) {
        // Detaching first drops any earlier board and bar subscriptions, so calling attach twice
        // still leaves exactly one board.
        detach(p);
        Sidebar board = new Sidebar(session.deps().msg().plain("scoreboard.title"));
        boards.put(p.getUniqueId(), board);
        board.show(p);
        for (BossBar bar : bars.values()) p.showBossBar(bar);
        p.sendPlayerListHeaderAndFooter(session.deps().msg().plain("tab.header"), session.deps().msg().plain("tab.footer"));
        p.playerListName(Component.text(p.getName(), TextColor.color(ps.team().color().rgb())));
        // Name tags are rebuilt on every board, so players who are already attached also see the
        // new member's colour.
        refreshNameTags();
        update(session.matchMs());
    }

    public void detach(Player p) {
        Sidebar board = boards.remove(p.getUniqueId());
        if (board != null) {
            Sidebar.release(p);
            board.dispose();
        }
        for (BossBar bar : bars.values()) p.hideBossBar(bar);
        p.playerListName(null);
        p.sendPlayerListHeaderAndFooter(Component.empty(), Component.empty());
    }

    // === Team color display ===

    /**
     * Recolors player names by team: rebuilds a name tag team entry per team color on every
     * board, listing the names of that team's known members.
     */
    private void refreshNameTags() {
        Map<TeamRuntime, List<String>> names = new LinkedHashMap<>();
        for (TeamRuntime t : session.teams()) {
            List<String> list = new ArrayList<>();
            for (UUID id : t.members()) {
                PlayerState ps = session.player(id);
                if (ps != null) list.add(ps.name());
            }
            names.put(t, list);
        }
        for (Sidebar board : boards.values()) {
            for (Map.Entry<TeamRuntime, List<String>> e : names.entrySet()) {
                TeamColor c = e.getKey().color();
                board.nameTagTeam("tm_" + c.id(), TextColor.color(c.rgb()),
                        TeamStyle.named(c), e.getValue());
            }
        }
    }

    /** Once per second: clocks, zone state, HP bars. */
    public void tick(long t) {
        // Integer division: t = 2500 and t = 2999 both map to second 2, so only a tick at 3000 or
        // later redraws again.
        long second = t / 1000;
        if (second == lastSecond) return;
        lastSecond = second;
        update(t);
    }

    private void update(long t) {
        refreshBars();
        // Iterates over a copy of the boards map, so the loop is not disturbed if boards changes
        // while it runs.
        for (var e : new HashMap<>(boards).entrySet()) {
            PlayerState ps = session.player(e.getKey());
            if (ps != null) e.getValue().lines(linesFor(ps, t));
        }
    }

    private void refreshBars() {
        for (TeamRuntime t : session.teams()) {
            BossBar bar = bars.get(t.color());
            if (bar == null) continue;
            bar.name(session.deps().msg().plain(
                    t.core().alive() ? "bar.core" : "bar.core-down",
                    Msg.team("team", t.color()), Msg.num("hp", (int) Math.ceil(t.core().hp())),
                    Msg.num("max", (int) t.core().maxHp())));
            // Progress is the hp fraction clamped to 0..1. For example, hp 37.5 of 100 gives
            // 0.375, while the bar name shows the rounded-up value 38.
            bar.progress((float) Math.max(0, Math.min(1, t.core().hp() / t.core().maxHp())));
        }
    }

    private List<Component> linesFor(PlayerState viewer, long t) {
        Msg msg = session.deps().msg();
        List<Component> lines = new ArrayList<>();
        lines.add(Component.empty());
        lines.add(msg.plain("scoreboard.time",
                Msg.text("time", formatTime(Math.max(0, session.deps().settings().maxDurationMs() - t)))));
        lines.add(zoneLine(t));
        lines.add(Component.empty());
        lines.add(msg.plain("scoreboard.header"));
        for (TeamRuntime team : session.teams()) {
            // Counts members who have a state, are not eliminated and are online; eliminated or
            // disconnected players are not counted as alive.
            long alive = team.members().stream().map(session::player)
                    .filter((PlayerState p) -> p != null && !p.eliminated())
                    .filter((PlayerState p) -> session.online(p.id()).isPresent()).count();
            String marker = team == viewer.team() ? "<#ff7a1a>▸</#ff7a1a> " : "  ";
            lines.add(msg.plain(
                    team.core().alive() ? "scoreboard.team" : "scoreboard.team-down",
                    Placeholder.parsed("marker", marker), Msg.team("team", team.color()),
                    Msg.num("hp", (int) Math.ceil(team.core().hp())),
                    Msg.num("alive", alive)));
        }
        lines.add(Component.empty());
        lines.add(msg.plain("scoreboard.footer"));
        return lines;
    }

    private Component zoneLine(long t) {
        Msg msg = session.deps().msg();
        ZoneSchedule.State s = session.zone().state();
        // A negative phase means the zone has not started yet, so the line shows a countdown to
        // its start instead of a radius.
        if (s.phase() < 0) {
            return msg.plain("scoreboard.zone-pending",
                    Msg.text("time", formatTime(session.zone().untilStartMs())));
        }
        return msg.plain(s.shrinking() ? "scoreboard.zone-shrinking" : "scoreboard.zone-holding",
                Msg.num("radius", (int) Math.round(s.radius())));
    }

    public static String formatTime(long ms) {
        // Rounds up to whole seconds: 61001 ms gives 62 s and "1:02", 1 ms gives "0:01", and 0
        // gives "0:00". Minutes are never wrapped into hours.
        long s = (ms + 999) / 1000;
        return (s / 60) + ":" + ((s % 60) < 10 ? "0" : "") + (s % 60);
    }

    public void close() {
        // Players in the match world are detached first. The loop after handles boards whose
        // players are elsewhere or offline, and an offline player's board is only disposed.
        for (Player p : session.world().getPlayers()) detach(p);
        for (UUID id : new ArrayList<>(boards.keySet())) {
            Player p = Bukkit.getPlayer(id);
            if (p != null) detach(p);
            else boards.remove(id).dispose();
        }
        bars.clear();
    }
}
