/*
 * Handles a match player's death: it picks a credited killer, moves the victim's carried currency
 * to them, posts a feed line, resets the body and parks the victim as a spectator. RespawnRules
 * decides whether the death is final, based on whether the team's core still stands. tick then
 * counts down for fallen players who are not eliminated and calls respawn once the delay has
 * passed, which restores gear at a team spawn. kill takes the victim's inventory currency before
 * resetting the body, so the loot is read while the items are still there.
 */
package link.systemlukas.arenanet.game.match;

import java.time.Duration;
import java.util.UUID;

import link.systemlukas.arenanet.game.economy.Wallet;
import link.systemlukas.arenanet.game.rules.RespawnRules;
import link.systemlukas.arenanet.game.text.Msg;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.title.Title;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.attribute.Attribute;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffect;

/**
 * Death, respawn and elimination. A dead player spectates for a few seconds and comes back at their
 * team's spawn; while their core stands this repeats, and when the core is gone the death eliminates
 * them. The victim's carried currency goes to the credited killer, if any.
 */
public final class DeathService {

    /**
     * Window passed to recentDamager for lingering credit when no player struck the final blow.
     */
    private static final long KILL_CREDIT_MS = 10_000;

    private final MatchSession session;

    public DeathService(final MatchSession session) {
        this.session = session;
    }

    public boolean isProtected(final PlayerState ps) {
        // Protection seconds are converted to milliseconds and checked against the time of the
        // last respawn.
        return RespawnRules.protectedAfterRespawn(ps.respawnedAtMs(), session.matchMs(),
                session.deps().settings().respawnProtectionSeconds() * 1000L);
    }

    public void kill(final Player victim, final PlayerState vs, final Player directKiller) {
        final long t = session.matchMs();

        // Credit: a direct blow wins outright; otherwise a recent hit by another player earns the
        // credit, so a fall or fire after being chased still counts for the chaser.
        PlayerState ks = null;
        if (directKiller != null) {
            ks = session.player(directKiller.getUniqueId());
        } else {
            final UUID credited = vs.recentDamager(t, KILL_CREDIT_MS);
            ks = credited == null ? null : session.player(credited);
        }
        // Applies to both direct and lingering credit, so a teammate never gains the kill, the
        // loot or the kill callback.
        if (ks != null && ks.team() == vs.team()) ks = null; // friendly chip damage is no kill

        vs.stats().death();
        // Cleared so the same attacker cannot be credited again for a later death.
        vs.clearDamager();
        // Core state is read at the moment of death; it decides both the final-kill marker in the
        // feed and whether the victim is eliminated.
        final boolean coreAlive = vs.team().core().alive();
        final RespawnRules.Decision decision = RespawnRules.onDeath(coreAlive);

        // The currency is taken even with no credited killer, in which case it goes to nobody.
        final Wallet loot = session.bank().takeAll(victim.getInventory());
        final Location deathSpot = victim.getLocation();
        if (ks != null) {
            ks.stats().kill();
            session.deps().onKill().run();
            // An offline killer still gets the stat and the callback, but the loot is not
            // delivered.
            session.online(ks.id()).ifPresent(k -> {
                session.bank().give(k, loot);
                k.playSound(k.getLocation(), "entity.experience_orb.pickup", 0.6f, 1.4f);
            });
            sendFeed(vs, ks, !coreAlive);
        } else {
            sendFeed(vs, null, !coreAlive);
        }
        session.world().spawnParticle(Particle.POOF, deathSpot.clone().add(0, 1, 0), 18, 0.3, 0.5, 0.3, 0.02);

        // The second argument is true exactly when RespawnRules says to spectate; tick relies on
        // the recorded state to skip eliminated players.
        vs.died(t, decision == RespawnRules.Decision.SPECTATE);
        // The ability cooldown is reset so the player starts fresh after respawning.
        session.abilities().clearCooldown(victim, vs);
        resetBody(victim);
        victim.setGameMode(GameMode.SPECTATOR);
        // Rest where they died; a void death rests above the team spawn instead (no falling forever).
        final Location rest = restingPlace(deathSpot, vs);
        victim.teleport(rest);

        if (decision == RespawnRules.Decision.SPECTATE) {
            showEliminated(victim);
        }
    }

    private void sendFeed(final PlayerState victim, final PlayerState killer, final boolean finalKill) {
        final Msg msg = session.deps().msg();
        final String key = killer == null ? "feed.died" : "feed.killed";
        Component line = msg.chat(key,
                Msg.playerName("victim", victim.name(), victim.team().color()),
                killer == null ? Msg.text("killer", "")
                        : Msg.playerName("killer", killer.name(), killer.team().color()));
        if (finalKill) line = line.append(msg.plain("feed.final"));
        session.broadcast(line);
    }

    private Location restingPlace(final Location deathSpot, final PlayerState vs) {
        // Any death below 12 blocks above the map's void level counts as a void death; with voidY
        // 0, dying at y 5 rests the spectator 6 blocks above the next team spawn.
        final double floor = session.map().voidY() + 12;
        if (deathSpot.getY() < floor) {
            return vs.team().nextSpawn().add(0, 6, 0);
        }
        return deathSpot;
    }

    private void resetBody(final Player p) {
        p.setHealth(p.getAttribute(Attribute.MAX_HEALTH).getValue());
        p.setFoodLevel(20);
        p.setFireTicks(0);
        p.setFallDistance(0);
        for (final PotionEffect e : p.getActivePotionEffects()) p.removePotionEffect(e.getType());
    }

    public void showEliminated(final Player p) {
        p.showTitle(Title.title(
                session.deps().msg().plain("title.eliminated"),
                session.deps().msg().plain("title.eliminated-sub"),
                Title.Times.times(Duration.ofMillis(100), Duration.ofMillis(2500), Duration.ofMillis(500))));
    }

    public void spectate(final Player p, final PlayerState ps) {
        // Marks the player dead with the final flag and sends them to the map's spectator point,
        // so tick never respawns them.
        ps.died(session.matchMs(), true);
        p.setGameMode(GameMode.SPECTATOR);
        p.teleport(session.location(session.map().spectator()));
    }

    /** Respawn every fallen (non-eliminated) player whose clock ran out, counting down before. */
    public void tick(final long t) {
        final long delay = session.deps().settings().respawnSeconds() * 1000L;
        for (final PlayerState ps : session.players()) {
            if (ps.alive() || ps.eliminated()) continue;
            final Player p = session.online(ps.id()).orElse(null);
            if (p == null) continue; // offline players are skipped
            if (RespawnRules.respawnDue(ps.diedAtMs(), t, delay)) {
                respawn(p, ps, t);
            } else {
                final int left = RespawnRules.secondsLeft(ps.diedAtMs(), t, delay);
                // The title is redrawn only when the whole-second count changes; each shows for
                // 1100 ms, slightly longer than a second, so the next update arrives before it
                // fades.
                if (left != ps.lastCountdownShown()) {
                    ps.lastCountdownShown(left);
                    p.showTitle(Title.title(
                            session.deps().msg().plain("title.respawn"),
                            session.deps().msg().plain("title.respawn-sub", Msg.num("seconds", left)),
                            Title.Times.times(Duration.ZERO, Duration.ofMillis(1100), Duration.ZERO)));
                    p.playSound(p.getLocation(), "block.note_block.hat", 0.5f, 1.0f);
                }
            }
        }
    }

    private void respawn(final Player p, final PlayerState ps, final long t) {
        // Stamping the respawn time starts the protection window that isProtected checks.
        ps.respawned(t);
        p.teleport(ps.team().nextSpawn());
        // Gear is prepared for the match first, then the sword is ensured.
        session.gear().prepareForMatch(p, ps);
        session.gear().ensureSword(p);
        p.sendActionBar(session.deps().msg().plain("hud.respawned"));
        p.playSound(p.getLocation(), "entity.experience_orb.pickup", 0.5f, 0.8f);
        p.clearTitle();
    }

    /** Instant respawn, skipping the countdown. */
    public void respawnNow(final Player p, final PlayerState ps) {
        // Skips only the countdown; it still goes through respawn, so protection starts from now.
        respawn(p, ps, session.matchMs());
    }
}
