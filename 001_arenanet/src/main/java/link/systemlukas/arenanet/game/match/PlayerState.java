/*
 * Mutable per-player record for one match: team, kit, armour tier, the alive and eliminated flags,
 * and several match-time stamps. died and respawned flip the alive flag; eliminated is set only
 * through died. Time fields start at Long.MIN_VALUE / 2 so that match time minus the stamp stays a
 * huge positive number without overflowing long.
 */
package link.systemlukas.arenanet.game.match;

import java.util.UUID;

import link.systemlukas.arenanet.game.economy.ArmorTier;
import link.systemlukas.arenanet.game.kit.FreeBlockCounter;
import link.systemlukas.arenanet.game.kit.Kit;
import link.systemlukas.arenanet.game.lifecycle.PlayerStats;

/** Live state of one player within the running match. */
public final class PlayerState {

  private final UUID id;
  private final String name;
  private final TeamRuntime team;
  private final PlayerStats stats;
  private final FreeBlockCounter freeBlocks = new FreeBlockCounter(4);

  private Kit kit;
  private ArmorTier armor = ArmorTier.LEATHER;
  private boolean alive = true;
  private boolean eliminated;

  private long diedAtMs;
  /** Sentinel far in the past until the first respawn. */
  private long respawnedAtMs = Long.MIN_VALUE / 2;

  private UUID lastDamager;
  private long lastDamageMs = Long.MIN_VALUE / 2;
  /** Last match time this player hit a core. */
  private long lastCoreHitMs = Long.MIN_VALUE / 2;
  /** Last seconds-value shown in this player's respawn countdown; -1 = no countdown running. */
  private int lastCountdownShown = -1;

  public PlayerState(UUID id, String name, TeamRuntime team, Kit kit) {
    this.id = id;
    this.name = name;
    this.team = team;
    this.kit = kit;
    this.stats = new PlayerStats(id, name, team.color().index());
  }

  public UUID id() { return id; }
  public String name() { return name; }
  public TeamRuntime team() { return team; }
  public PlayerStats stats() { return stats; }
  public FreeBlockCounter freeBlocks() { return freeBlocks; }
  public Kit kit() { return kit; }
  public void kit(Kit kit) { this.kit = kit; }
  public ArmorTier armor() { return armor; }

  public boolean upgradeArmor(ArmorTier tier) {
    // Replaces the tier only when the new one improves on the current one, and reports whether it
    // did.
    if (tier.improves(armor)) { armor = tier; return true; }
    return false;
  }

  public boolean alive() { return alive; }
  public boolean eliminated() { return eliminated; }

  /**
   * Resetting the countdown to -1 makes the next respawn countdown start fresh.
   */
  public void died(long matchMs, boolean eliminated) {
    this.alive = false;
    this.eliminated = eliminated;
    this.diedAtMs = matchMs;
    this.lastCountdownShown = -1;
  }

  /**
   * Neither the eliminated flag nor diedAtMs is touched here.
   */
  public void respawned(long matchMs) {
    this.alive = true;
    this.respawnedAtMs = matchMs;
  }

  public long diedAtMs() { return diedAtMs; }
  public long respawnedAtMs() { return respawnedAtMs; }

  public void damagedBy(UUID attacker, long matchMs) {
    this.lastDamager = attacker;
    this.lastDamageMs = matchMs;
  }

  public UUID recentDamager(long matchMs, long windowMs) {
    // The window is inclusive. Example: damage at 10,000 with a 5,000 window returns the attacker
    // at 15,000 and null at 15,001. Before any damage, the sentinel keeps the difference far above
    // any window.
    return matchMs - lastDamageMs <= windowMs ? lastDamager : null;
  }

  /**
   * Only the damager is cleared; the time stays, so recentDamager returns null until the next
   * damagedBy.
   */
  public void clearDamager() { this.lastDamager = null; }

  public long lastCoreHitMs() { return lastCoreHitMs; }
  public void coreHitAt(long matchMs) { this.lastCoreHitMs = matchMs; }
  public int lastCountdownShown() { return lastCountdownShown; }
  public void lastCountdownShown(int seconds) { this.lastCountdownShown = seconds; }
}
