package link.systemlukas.arenanet.game.hud;

import io.papermc.paper.scoreboard.numbers.NumberFormat;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextColor;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.scoreboard.Criteria;
import org.bukkit.scoreboard.DisplaySlot;
import org.bukkit.scoreboard.Objective;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.Team;

/**
 * A scoreboard the match HUD draws into.
 *
 * <p>Mechanism: a {@code SIDEBAR} objective plus up to {@value #MAX_LINES} fixed entries, each
 * of which belongs to a score <em>team</em> whose <em>prefix</em> carries that line. Updating a
 * line changes one team's prefix, and only lines that have <em>changed</em> are written.
 *
 * <p>Each {@code Sidebar} owns its own board. {@link #release(Player)} hands a player back to
 * the server's main board; {@link #dispose()} unregisters the objective and every team.
 */
public final class Sidebar {

    /** Maximum number of sidebar lines. */
    public static final int MAX_LINES = 14;

    private final Scoreboard board;
    private final Objective objective;

    /** One score entry + its display team per line slot, top line first. */
    private final List<Team> lineTeams = new ArrayList<>();
    /** What each slot currently holds, so unchanged lines are not re-sent. */
    private final List<Component> shown = new ArrayList<>();
    /** Slots 0..visible-1 carry scores; the rest are cleared and hidden. */
    private int visible;

    public Sidebar(Component title) {
        this.board = Bukkit.getScoreboardManager().getNewScoreboard();
        this.objective = board.registerNewObjective("arenanet", Criteria.DUMMY, title);
        objective.setDisplaySlot(DisplaySlot.SIDEBAR);
        // Hide the score numbers on the right of each line.
        objective.numberFormat(NumberFormat.blank());

        // All 14 slot teams exist from construction, so lines() only ever edits prefixes and
        // scores.
        for (int i = 0; i < MAX_LINES; i++) {
            // Entry i is an invisible colour-code name, so slots stay in a stable order.
            Team t = board.registerNewTeam("line" + i);
            t.addEntry(entry(i));
            lineTeams.add(t);
            shown.add(null);
        }
    }

    /** The invisible, per-slot name. Must be unique and identical every update. */
    private static String entry(int i) {
        // Slot i becomes "§" plus i in hex plus "§r", e.g. slot 10 → "§a§r"; one hex digit keeps
        // all 14 slot names distinct.
        return "§" + Integer.toHexString(i) + "§r";
    }

    public void show(Player p) { p.setScoreboard(board); }

    public void title(Component title) { objective.displayName(title); }

    /**
     * Paints up to {@value #MAX_LINES} lines, top first. Surplus slots are wiped so a later,
     * shorter list does not strand old lines.
     */
    public void lines(List<Component> lines) {
        // Lines past MAX_LINES are dropped without notice.
        int n = Math.min(lines.size(), MAX_LINES);
        for (int i = 0; i < n; i++) {
            if (!Objects.equals(shown.get(i), lines.get(i))) {
                lineTeams.get(i).prefix(lines.get(i));
                shown.set(i, lines.get(i));
            }
            // The number controls the ordering; higher shows higher.
            objective.getScore(entry(i)).setScore(n - i);
        }
        // Only slots shown last time but not now are reset, e.g. visible 5 and n 3 clears slots 3
        // and 4; nulling shown forces the prefix to be rewritten when the slot is reused.
        for (int i = n; i < visible; i++) {
            board.resetScores(entry(i));
            shown.set(i, null);
        }
        // The next call's cleanup loop depends on this count.
        visible = n;
    }

    /**
     * Creates or updates the team that colours the given players' name tags, and adds any of
     * them not yet on it.
     */
    public void nameTagTeam(String id, TextColor tagColor, NamedTextColor named, List<String> playerNames) {
        // An existing team is reused by id; its options are set only when it is first created,
        // while colour and prefix are rewritten on every call.
        Team t = board.getTeam(id);
        if (t == null) {
            t = board.registerNewTeam(id);
            t.setAllowFriendlyFire(false);
            t.setCanSeeFriendlyInvisibles(true);
            t.setOption(Team.Option.NAME_TAG_VISIBILITY, Team.OptionStatus.FOR_OTHER_TEAMS);
            t.setOption(Team.Option.COLLISION_RULE, Team.OptionStatus.FOR_OTHER_TEAMS);
        }
        t.color(named);
        t.prefix(Component.empty()); // the tag colour comes from `color`, not a prefix
        // Players are only ever added here; names missing from the list stay on the team.
        for (String name : playerNames) if (!t.hasEntry(name)) t.addEntry(name);
    }

    /** Returns a player to the server's main scoreboard. */
    public static void release(Player p) {
        p.setScoreboard(Bukkit.getScoreboardManager().getMainScoreboard());
    }

    /** Tears the board apart: unregisters the objective and every team. */
    public void dispose() {
        objective.unregister();
        // This loop walks a snapshot, so unregistering cannot disturb it; it removes the line
        // teams and the name-tag teams alike.
        for (Team t : new ArrayList<>(board.getTeams())) t.unregister();
    }
}
