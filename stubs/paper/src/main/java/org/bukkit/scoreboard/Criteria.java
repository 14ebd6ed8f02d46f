// Stand-in: what drives an objective's scores.
package org.bukkit.scoreboard;

public final class Criteria {
    public static final Criteria DUMMY = new Criteria("dummy");

    private final String name;

    private Criteria(String name) { this.name = name; }
}
