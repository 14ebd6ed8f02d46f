// Stand-in: a scoreboard team with its entries, prefix, colour and options.
package org.bukkit.scoreboard;

import java.util.EnumMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

public class Team {
    public enum Option { NAME_TAG_VISIBILITY, DEATH_MESSAGE_VISIBILITY, COLLISION_RULE }

    public enum OptionStatus { ALWAYS, NEVER, FOR_OTHER_TEAMS, FOR_OWN_TEAM }

    private final Scoreboard board;
    private final String name;
    private final Set<String> entries = new LinkedHashSet<>();
    private final Map<Option, OptionStatus> options = new EnumMap<>(Option.class);
    private Component prefix = Component.empty();
    private Component suffix = Component.empty();
    private NamedTextColor color;
    private boolean friendlyFire = true;
    private boolean seeInvisibles;

    Team(Scoreboard board, String name) {
        this.board = board;
        this.name = name;
    }

    public Component prefix() { return prefix; }

    public void prefix(Component c) { prefix = c == null ? Component.empty() : c; }

    public Component suffix() { return suffix; }

    public void color(NamedTextColor c) { color = c; }

    public void setAllowFriendlyFire(boolean b) { friendlyFire = b; }

    public void setCanSeeFriendlyInvisibles(boolean b) { seeInvisibles = b; }

    public void setOption(Option o, OptionStatus s) { options.put(o, s); }

    /** An entry is on one team of a board at a time. */
    public void addEntry(String entry) {
        for (Team t : board.teams.values()) t.entries.remove(entry);
        entries.add(entry);
    }

    public boolean hasEntry(String entry) { return entries.contains(entry); }

    /**
     * In Bukkit, later calls on an unregistered team throw IllegalStateException, but this team
     * stays usable.
     */
    public void unregister() { board.teams.remove(name); }
}
