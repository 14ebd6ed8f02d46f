/*
 * Mutable runtime state for one team: its colour, map spec, core model, upgrades, member set, core
 * location and spawn points. MatchSession fills members through the live set returned by
 * members(). Spawns are handed out in rotation by nextSpawn.
 */
package link.systemlukas.arenanet.game.match;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import link.systemlukas.arenanet.game.economy.TeamUpgrades;
import link.systemlukas.arenanet.game.map.MapDefinition;
import link.systemlukas.arenanet.game.model.TeamColor;
import link.systemlukas.arenanet.game.rules.CoreModel;

import org.bukkit.Location;
import org.bukkit.entity.TextDisplay;

/** Live state of one team within a running match. */
public final class TeamRuntime {

  private final TeamColor color;
  private final MapDefinition.TeamSpec spec;
  private final CoreModel core;
  private final TeamUpgrades upgrades;
  /**
   * A LinkedHashSet keeps join order and ignores duplicate ids; the set itself is returned, so
   * callers mutate it directly.
   */
  private final Set<UUID> members = new LinkedHashSet<>();
  private final Location coreLocation;
  private final List<Location> spawns;

  private TextDisplay coreLabel;
  /** Last match time an alert was shown for this team; starts far in the past. */
  private long lastAlertMs = Long.MIN_VALUE / 2;
  private int spawnCursor;

  public TeamRuntime(TeamColor color, MapDefinition.TeamSpec spec, CoreModel core, TeamUpgrades upgrades,
                     Location coreLocation, List<Location> spawns) {
    this.color = color;
    this.spec = spec;
    this.core = core;
    this.upgrades = upgrades;
    this.coreLocation = coreLocation;
    // List.copyOf makes an immutable copy, so later changes to the caller's list have no effect
    // here.
    this.spawns = List.copyOf(spawns);
  }

  public TeamColor color() { return color; }
  public MapDefinition.TeamSpec spec() { return spec; }
  public CoreModel core() { return core; }
  public TeamUpgrades upgrades() { return upgrades; }
  public Set<UUID> members() { return members; }
  public Location coreLocation() { return coreLocation; }

  public Location nextSpawn() {
    // Cycles through spawns: with 3 spawns, successive calls give indexes 0, 1, 2, 0. The clone
    // keeps callers from moving the stored Location. An empty spawn list throws
    // ArithmeticException from % 0.
    return spawns.get(spawnCursor++ % spawns.size()).clone();
  }

  public TextDisplay coreLabel() { return coreLabel; }
  public void coreLabel(TextDisplay label) { coreLabel = label; }

  public long lastAlertMs() { return lastAlertMs; }
  public void alertedAt(long matchMs) { lastAlertMs = matchMs; }
}
