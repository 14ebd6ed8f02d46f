// Stand-in: a named set of scores shown in a slot.
package org.bukkit.scoreboard;

import java.util.LinkedHashMap;
import java.util.Map;

import io.papermc.paper.scoreboard.numbers.NumberFormat;

import net.kyori.adventure.text.Component;

public class Objective {
    private final Scoreboard board;
    private final String name;
    final Map<String, Integer> scores = new LinkedHashMap<>();
    final Map<String, Component> names = new LinkedHashMap<>();
    private Component displayName;
    private DisplaySlot slot;
    private NumberFormat numberFormat;

    Objective(Scoreboard board, String name, Component displayName) {
        this.board = board;
        this.name = name;
        this.displayName = displayName;
    }

    public Component displayName() { return displayName; }

    public void displayName(Component c) { displayName = c; }

    public DisplaySlot getDisplaySlot() { return slot; }

    public void setDisplaySlot(DisplaySlot s) {
        if (s != null) for (Objective o : board.objectives.values()) if (o.slot == s) o.slot = null;
        slot = s;
    }

    public void numberFormat(NumberFormat f) { numberFormat = f; }

    public Score getScore(String entry) { return new Score(this, entry); }

    /**
     * In Bukkit, any later call on an unregistered objective throws IllegalStateException, but
     * here the objective stays usable and keeps its scores.
     */
    public void unregister() { board.objectives.remove(name); }
}
