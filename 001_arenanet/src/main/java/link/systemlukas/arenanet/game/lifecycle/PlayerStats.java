/*
 * Accumulates one participant's per-match counters under a fixed identity and team index; the
 * counters only grow, since negative additions are clamped to zero.
 */
package link.systemlukas.arenanet.game.lifecycle;

import java.util.UUID;

/**
 * Match statistics for one participant: kills, deaths, core damage and resources.
 */
public final class PlayerStats {

    private final UUID uuid;
    private final String name;
    private final int team;

    private int kills;
    private int deaths;
    /**
     * Kept as a double so fractional hits add up exactly; coreDamage() rounds only when read, e.g.
     * 2.4 + 2.4 reports 5, not 4.
     */
    private double coreDamage;
    private int resources;

    public PlayerStats(UUID uuid, String name, int team) {
        this.uuid = uuid;
        this.name = name;
        this.team = team;
    }

    public UUID uuid() {
        return uuid;
    }

    public String name() {
        return name;
    }

    public int team() {
        return team;
    }

    public int kills() {
        return kills;
    }

    public int deaths() {
        return deaths;
    }

    public int coreDamage() {
        return (int) Math.round(coreDamage);
    }

    public int resources() {
        return resources;
    }

    public void kill() {
        kills++;
    }

    public void death() {
        deaths++;
    }

    public void addCoreDamage(double amount) {
        coreDamage += Math.max(0, amount);
    }

    public void addResources(int amount) {
        resources += Math.max(0, amount);
    }
}
