// Stand-in: objectives, teams and their scores.
package org.bukkit.scoreboard;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.kyori.adventure.text.Component;

public class Scoreboard {
    final Map<String, Objective> objectives = new LinkedHashMap<>();
    final Map<String, Team> teams = new LinkedHashMap<>();

    public Objective registerNewObjective(String name, Criteria criteria, Component displayName) {
        if (objectives.containsKey(name)) throw new IllegalArgumentException("An objective of name '" + name + "' already exists");
        Objective o = new Objective(this, name, displayName);
        objectives.put(name, o);
        return o;
    }

    public Objective getObjective(DisplaySlot slot) {
        for (Objective o : objectives.values()) if (o.getDisplaySlot() == slot) return o;
        return null;
    }

    public Team registerNewTeam(String name) {
        if (teams.containsKey(name)) throw new IllegalArgumentException("Team name '" + name + "' is already in use");
        Team t = new Team(this, name);
        teams.put(name, t);
        return t;
    }

    public Team getTeam(String name) { return teams.get(name); }

    public Set<Team> getTeams() { return Set.copyOf(teams.values()); }

    public Team getEntryTeam(String entry) {
        for (Team t : teams.values()) if (t.hasEntry(entry)) return t;
        return null;
    }

    public void resetScores(String entry) {
        for (Objective o : objectives.values()) {
            o.scores.remove(entry);
            o.names.remove(entry);
        }
    }

    /** The sidebar as shown: title first, then lines by score, highest first. */
    public List<Component> sidebar() {
        List<Component> out = new ArrayList<>();
        Objective o = getObjective(DisplaySlot.SIDEBAR);
        if (o == null) return out;
        out.add(o.displayName());
        // Bukkit's Scoreboard has no such method. Because the sort is stable, tied scores keep the
        // order in which their entries were first scored. An entry "§aBob" with no custom name
        // shows as "Bob".
        o.scores.entrySet().stream().sorted(Map.Entry.<String, Integer>comparingByValue().reversed()).forEach(e -> {
            Team t = getEntryTeam(e.getKey());
            Component name = o.names.getOrDefault(e.getKey(), Component.text(e.getKey().replaceAll("§.", "")));
            out.add(t == null ? name : t.prefix().append(name).append(t.suffix()));
        });
        return out;
    }
}
