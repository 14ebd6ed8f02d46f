/*
 * Keeps a private sidebar scoreboard for each player and rewrites only the lines that changed.
 * show creates or reuses a player's board and draws it, and the timer started by start calls
 * updateAll to refresh every online player. lines assembles rows from the leaderboard standing,
 * streak placeholders, daily reward gate and network snapshot, and update maps them onto fixed
 * fake entries, recording each drawn line as a Shown.
 */
package link.systemlukas.arenanet.lobby.player;

import io.papermc.paper.scoreboard.numbers.NumberFormat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Supplier;

import link.systemlukas.arenanet.lobby.config.MessageBook;
import link.systemlukas.arenanet.lobby.config.Settings;
import link.systemlukas.arenanet.lobby.data.NetworkSnapshot;
import link.systemlukas.arenanet.lobby.gate.DailyRewardGate;
import link.systemlukas.arenanet.lobby.gate.StreakRewardsHook;
import link.systemlukas.arenanet.lobby.leaderboard.LeaderboardService;
import link.systemlukas.arenanet.lobby.util.TextWidth;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.scoreboard.Criteria;
import org.bukkit.scoreboard.DisplaySlot;
import org.bukkit.scoreboard.Objective;
import org.bukkit.scoreboard.Score;
import org.bukkit.scoreboard.Scoreboard;

/** Per-player sidebar scoreboard, refreshed on a timer. */
public final class SidebarService {

    /**
     * Target label width in pixels; for example a label text of Elo measures 6+3+6 = 15 px, leaves
     * 29 missing, and gets (29+2)/4 = 7 spaces.
     */
    private static final int LABEL_PX = 44;     // shared label column width
    /**
     * Fifteen matches the vanilla sidebar's line limit; update ignores lines past this count.
     */
    private static final String[] ENTRIES = new String[15]; // fake-entry identities

    static {
        for (int i = 0; i < ENTRIES.length; i++) {
            // A section sign plus one hex digit gives each slot a distinct entry name; the visible
            // text comes from the custom name set in update.
            ENTRIES[i] = "§" + Integer.toHexString(i);
        }
    }

    private final Plugin plugin;
    private final Settings settings;
    private final Supplier<NetworkSnapshot> snapshot;
    private final LeaderboardService leaderboard;
    private final StreakRewardsHook streakRewards;
    private final DailyRewardGate gate;

    /** Last line a score slot displayed: the text plus its (position-derived) score. */
    private record Shown(Component text, int score) {}

    private static final class Sidebar {
        final Scoreboard board;
        final Objective objective;
        final List<Shown> shown = new ArrayList<>();

        Sidebar(Component title) {
            board = Bukkit.getScoreboardManager().getNewScoreboard();
            objective = board.registerNewObjective("arenanet", Criteria.DUMMY, title);
            objective.setDisplaySlot(DisplaySlot.SIDEBAR);
            // A blank number format hides the score values, which serve only to order the lines.
            objective.numberFormat(NumberFormat.blank());
        }
    }

    private final Map<UUID, Sidebar> sidebars = new HashMap<>();

    public SidebarService(Plugin plugin, Settings settings, Supplier<NetworkSnapshot> snapshot,
                          LeaderboardService leaderboard, StreakRewardsHook streakRewards,
                          DailyRewardGate gate) {
        this.plugin = plugin;
        this.settings = settings;
        this.snapshot = snapshot;
        this.leaderboard = leaderboard;
        this.streakRewards = streakRewards;
        this.gate = gate;
    }

    /** Starts the refresh loop. */
    public void start() {
        // First refresh after one second, then every updateTicks ticks; each call schedules
        // another timer.
        Bukkit.getScheduler().runTaskTimer(plugin, this::updateAll, 20L,
                settings.config().scoreboard().updateTicks());
    }

    public void show(Player p) {
        if (!settings.config().scoreboard().enabled()) return;
        // The title is read only when the board is created, so a changed title reaches existing
        // players only after reset.
        Sidebar s = sidebars.computeIfAbsent(p.getUniqueId(), id ->
                new Sidebar(settings.messages().line("scoreboard.title")));
        p.setScoreboard(s.board);
        update(p, s);
    }

    public void remove(Player p) {
        sidebars.remove(p.getUniqueId());
    }

    /** Tears all sidebars down and re-creates them from the current template. */
    public void reset() {
        for (Player p : Bukkit.getOnlinePlayers()) {
            // Players who had a board go back to the main scoreboard first, so if show returns
            // early because the sidebar is disabled they keep no stale board.
            if (sidebars.remove(p.getUniqueId()) != null) {
                p.setScoreboard(Bukkit.getScoreboardManager().getMainScoreboard());
            }
            show(p);
        }
    }

    private void updateAll() {
        if (!settings.config().scoreboard().enabled()) return;
        for (Player p : Bukkit.getOnlinePlayers()) {
            Sidebar s = sidebars.get(p.getUniqueId());
            if (s == null) {
                // Creates and draws a board for players who have none yet.
                show(p);
                continue;
            }
            update(p, s);
        }
    }

    private void update(Player p, Sidebar s) {
        List<Component> lines = lines(p);
        int n = Math.min(lines.size(), ENTRIES.length);
        for (int i = 0; i < n; i++) {
            Component line = lines.get(i);
            // Scores count down from n, so with 8 lines the first gets 8 and the last 1, and the
            // sidebar's descending sort puts the first line on top.
            Shown now = new Shown(line, n - i);
            // Because the score depends on n, a change in line count redraws every slot's score,
            // while the text check below still skips unchanged names.
            if (i < s.shown.size() && s.shown.get(i).equals(now)) {
                continue; // entry already displays exactly this
            }
            Score score = s.objective.getScore(ENTRIES[i]);
            // The fake entry is a real score holder: update score and text only
            // when they actually change.
            if (i >= s.shown.size() || !s.shown.get(i).text().equals(line)) {
                score.customName(line);
            }
            score.setScore(n - i); // keeps the line order: first line on top
            if (i < s.shown.size()) {
                s.shown.set(i, now);
            } else {
                s.shown.add(now);
            }
        }
        // Removing from the highest index down keeps the lower indexes of shown valid during
        // removal.
        for (int i = s.shown.size() - 1; i >= n; i--) {
            s.board.resetScores(ENTRIES[i]); // shrinking template: drop stale lines
            s.shown.remove(i);
        }
    }

    /**
     * The sidebar rows: blank top padding, aligned rows (rank, elo, streak, daily,
     * online), a blank line and the footer.
     * The streak row appears only when placeholders resolve the streak and the
     * player is not locked.
     */
    List<Component> lines(Player p) {
        MessageBook msg = settings.messages();
        List<Component> out = new ArrayList<>();
        out.add(Component.empty());

        Optional<LeaderboardService.Standing> standing = leaderboard.standing(p.getUniqueId());
        if (standing.isPresent()) {
            LeaderboardService.Standing st = standing.get();
            // A rank of zero or less renders as a dash; the mode is upper-cased with Locale.ROOT
            // so the result does not depend on the server locale.
            out.add(row(msg, "rank", msg.raw("scoreboard.value-rank")
                    .replace("<rank>", st.rank() > 0 ? "#" + st.rank() : "-")
                    .replace("<mode>", st.mode().toUpperCase(Locale.ROOT))));
            out.add(row(msg, "elo", String.valueOf(st.elo())));
        } else {
            out.add(row(msg, "rank", msg.raw("scoreboard.value-unranked")));
        }

        if (streakRewards.placeholdersAvailable() && !streakRewards.locked(p.getUniqueId())) {
            String streak = streakRewards.placeholder(p, "%streakrewards_streak%");
            // Only one to six digits count, so an empty or non-numeric result drops the row
            // instead of showing raw text.
            if (streak.matches("\\d{1,6}")) {
                out.add(row(msg, "streak", msg.raw(streak.equals("1")
                        ? "scoreboard.value-streak-one" : "scoreboard.value-streak")
                        .replace("<streak>", streak)));
            }
        }

        if (streakRewards.active()) {
            out.add(row(msg, "daily", dailyValue(msg, p)));
        }

        NetworkSnapshot snap = snapshot.get();
        out.add(row(msg, "online", String.valueOf(
                Math.max(snap.networkPlayers(), Bukkit.getOnlinePlayers().size()))));

        out.add(Component.empty()); // breathing room before the footer
        out.add(msg.line("scoreboard.footer"));
        return out;
    }

    private String dailyValue(MessageBook msg, Player p) {
        if (streakRewards.locked(p.getUniqueId())) {
            // For a locked player, an UNKNOWN gate state shows the checking value and any other
            // state shows the locked value.
            return msg.raw(gate.state(p.getUniqueId()) == DailyRewardGate.State.UNKNOWN
                    ? "scoreboard.value-daily-checking" : "scoreboard.value-daily-locked");
        }
        if (streakRewards.placeholdersAvailable()) {
            String can = streakRewards.placeholder(p, "%streakrewards_can_claim%");
            // Only yes or true, in any letter case, means ready; any other placeholder result
            // shows claimed.
            return msg.raw(can.equalsIgnoreCase("yes") || can.equalsIgnoreCase("true")
                    ? "scoreboard.value-daily-ready" : "scoreboard.value-daily-claimed");
        }
        return msg.raw("scoreboard.value-daily-open");
    }

    /** Pads the raw label to a fixed pixel width, then styles it. */
    private Component row(MessageBook msg, String label, String value) {
        String padded = TextWidth.padRight(msg.raw("scoreboard.label-" + label), LABEL_PX);
        // The padded label is inserted unparsed so its spaces and tag-like characters stay
        // literal, while the value is parsed so tags in it render.
        return msg.line("scoreboard.row",
                Placeholder.unparsed("label", padded),
                Placeholder.parsed("value", value));
    }
}
