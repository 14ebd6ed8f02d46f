/*
 * Builds each team's core in the world and keeps its floating health label in step with the
 * CoreModel, which holds the real health numbers. Player hits (attack) and zone damage
 * (zoneDamage) both go through the model, then redraw the label and send a throttled warning to
 * defenders. When the model reports the core destroyed, destroyed swaps the blocks, shows a title
 * to everyone in the world and hands the result to the session. tickTrap checks armed traps each
 * call. The labels exist only after init, and close removes them.
 */
package link.systemlukas.arenanet.game.match;

import java.time.Duration;
import java.util.UUID;

import link.systemlukas.arenanet.game.rules.CoreModel;
import link.systemlukas.arenanet.game.text.Cues;
import link.systemlukas.arenanet.game.text.Msg;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.TextColor;
import net.kyori.adventure.text.format.TextDecoration;
import net.kyori.adventure.title.Title;

import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.entity.Display;
import org.bukkit.entity.Player;
import org.bukkit.entity.TextDisplay;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/**
 * Core mechanics in the world: placing the cores, hitting them, destroying them. Each core is a beacon
 * capped by its team's glass, with a text display above it showing a health bar. The health bookkeeping
 * goes through the {@link CoreModel}; this class makes it real in the world and runs the core trap
 * upgrade.
 */
public final class CoreService {

    /**
     * How close a living enemy must be to the core centre to set the trap off; the blindness and
     * slowness then reach out to 10 blocks, so enemies just outside the trigger are caught too.
     */
    private static final double TRAP_RADIUS = 7.0;
    /**
     * Minimum gap, in match milliseconds, between two "core under attack" warnings for the same
     * team.
     */
    private static final long ALERT_INTERVAL_MS = 6000;

    private final MatchSession session;

    public CoreService(final MatchSession session) {
        this.session = session;
    }

    /** Build every core at match start. */
    public void init() {
        for (final TeamRuntime t : session.teams()) {
            final Location c = t.coreLocation();
            // The beacon sits on the core coordinates themselves, which is what teamAt matches;
            // the team glass goes directly on top.
            c.getBlock().setType(Material.BEACON, false);
            c.clone().add(0, 1, 0).getBlock().setType(TeamStyle.glass(t.color()), false);
            // Centred over the block and above the glass; the fully transparent ARGB background
            // leaves only the shadowed text, and non-persistence keeps the label from being saved
            // with the world.
            final TextDisplay label = session.world().spawn(c.clone().add(0.5, 2.9, 0.5),
                    TextDisplay.class, td -> {
                        td.setBillboard(Display.Billboard.CENTER);
                        td.setSeeThrough(false);
                        td.setShadowed(true);
                        td.setBackgroundColor(Color.fromARGB(0, 0, 0, 0));
                        td.setViewRange(0.6f);
                        td.setPersistent(false);
                    });
            // The label is stored on the team before the first redraw, because refreshLabel reads
            // it back from the team.
            t.coreLabel(label);
            refreshLabel(t);
        }
    }

    /** Redraw a core's health bar. */
    public void refreshLabel(final TeamRuntime t) {
        final TextDisplay label = t.coreLabel();
        // Does nothing before init has stored a label, or once the entity is no longer valid, for
        // example after close removed it.
        if (label == null || !label.isValid()) return;
        final TextColor tc = TextColor.color(t.color().rgb());
        final CoreModel core = t.core();
        final Component title = Component.text(t.color().displayName().toUpperCase() + " CORE", tc)
                .decorate(TextDecoration.BOLD);
        final Component second;
        if (core.alive()) {
            final int segments = 10;
            // Rounds up, so any positive health shows at least one segment; for example, 37 of 100
            // hp gives 3.7, ceiling 4 filled and 6 dark segments.
            final int filled = (int) Math.ceil(core.hp() / core.maxHp() * segments);
            second = Component.text("\u2588".repeat(filled), tc)
                    .append(Component.text("\u2588".repeat(segments - filled),
                            TextColor.fromHexString("#3a332c")))
                    .append(Component.text("  " + (int) Math.ceil(core.hp()),
                            TextColor.fromHexString(Msg.PAPER)));
        } else {
            second = Component.text("DESTROYED", TextColor.fromHexString(Msg.BAD));
        }
        label.text(title.appendNewline().append(second));
    }

    /** Outcome of a hit on a core, for the attack handler to cue. */
    public enum AttackResult { HIT, DESTROYED, OWN_CORE, COOLDOWN, ALREADY_DOWN, NOT_ALLOWED }

    /**
     * A player hit an enemy core. The attack cooldown limits how often one player's hits land,
     * however fast they click.
     */
    public AttackResult attack(final Player attacker, final PlayerState as, final TeamRuntime target) {
        // Read once so the cooldown check, the hit stamp and the model hit all use the same
        // instant.
        final long t = session.matchMs();
        if (!session.running() || !as.alive()) return AttackResult.NOT_ALLOWED;
        if (as.team() == target) return AttackResult.OWN_CORE;
        if (!target.core().alive()) return AttackResult.ALREADY_DOWN;
        // Per-attacker cooldown; with a 500 ms cooldown, a last hit at 1000 and now at 1400, the
        // gap of 400 is too short and the hit is rejected without updating the stamp.
        if (t - as.lastCoreHitMs() < session.deps().settings().attackCooldownMs()) {
            return AttackResult.COOLDOWN;
        }
        // Stamped only after every rejection has passed, so denied clicks never restart the wait.
        as.coreHitAt(t);

        final Material held = attacker.getInventory().getItemInMainHand().getType();
        // Base damage is looked up by the held item's material name and scaled by the kit
        // multiplier; the model then applies the target's plating reduction and decides how much
        // actually lands.
        final double raw = session.deps().settings().coreDamage().forItem(held.name())
                * as.kit().coreDamageMultiplier();
        final CoreModel.Hit hit = target.core().hitByPlayer(raw,
                target.upgrades().platingReduction(), t);
        // Stats count the applied amount after reduction, not the raw figure.
        as.stats().addCoreDamage(hit.applied());

        final Location at = target.coreLocation().clone().add(0.5, 0.5, 0.5);
        session.world().spawnParticle(Particle.BLOCK, at, 14, 0.35, 0.35, 0.35, 0.0,
                Material.BEACON.createBlockData());
        Cues.coreHit(session.world(), at);
        // The label and the warning come before the destruction handling; alertDefenders skips
        // dead cores, so a finishing blow sends no warning, and destroyed redraws the label as
        // DESTROYED.
        refreshLabel(target);
        alertDefenders(target, t);

        if (hit.destroyed()) {
            destroyed(target, as, false);
            return AttackResult.DESTROYED;
        }
        return AttackResult.HIT;
    }

    /** Zone damage against a team's core. */
    public void zoneDamage(final TeamRuntime team, final double damage) {
        if (!team.core().alive()) return;
        final long t = session.matchMs();
        final CoreModel.Hit hit = team.core().hitByZone(damage, t);
        // Label and warning only change when the model actually took damage; the destruction check
        // below still runs either way.
        if (hit.applied() > 0) {
            refreshLabel(team);
            alertDefenders(team, t);
        }
        // A zone kill has no attacker, so null and byZone true are handed on to the session.
        if (hit.destroyed()) destroyed(team, null, true);
    }

    /** Defense warning for a team whose core is being worked, throttled so it reads, not nags. */
    private void alertDefenders(final TeamRuntime team, final long t) {
        // Throttle per team; with the 6000 ms interval, a last alert at 10000 and now at 14000
        // gives a 4000 ms gap and nothing is sent.
        if (t - team.lastAlertMs() < ALERT_INTERVAL_MS || !team.core().alive()) return;
        team.alertedAt(t);
        for (final UUID id : team.members()) {
            session.online(id).ifPresent(p -> {
                p.sendActionBar(session.deps().msg().plain("hud.core-under-attack",
                        Msg.num("hp", (int) Math.ceil(team.core().hp()))));
                Cues.alert(p);
            });
        }
    }

    /** The core is gone: mark the world, announce it, and let the session settle respawns. */
    private void destroyed(final TeamRuntime team, final PlayerState attacker, final boolean byZone) {
        final Location c = team.coreLocation();
        final Location at = c.clone().add(0.5, 0.5, 0.5);
        // Crying obsidian marks the spent core on the same coordinates, so teamAt still finds it;
        // the team glass is removed.
        c.getBlock().setType(Material.CRYING_OBSIDIAN, false);
        c.clone().add(0, 1, 0).getBlock().setType(Material.AIR, false);
        session.world().strikeLightningEffect(at);
        session.world().spawnParticle(Particle.EXPLOSION, at, 3, 0.4, 0.4, 0.4, 0.0);
        Cues.coreDestroyed(session.world(), at);
        refreshLabel(team);

        // Every player in the world sees the title, spectators and non-match players included;
        // only members of the fallen team get the own-core subtitle.
        for (final Player p : session.world().getPlayers()) {
            final boolean isOwn = team.members().contains(p.getUniqueId());
            p.showTitle(Title.title(
                    session.deps().msg().plain("title.core-down", Msg.team("team", team.color())),
                    session.deps().msg().plain(isOwn ? "title.core-down-own" : "title.core-down-other"),
                    Title.Times.times(Duration.ofMillis(100), Duration.ofMillis(1800),
                            Duration.ofMillis(400))));
        }
        // The session settles the consequences only after the world, the label and the titles have
        // been updated.
        session.coreDestroyed(team, attacker, byZone);
    }

    /** Core trap: fires when any living enemy comes near, consumed once, feedback on both sides. */
    public void tickTrap(final long t) {
        for (final TeamRuntime team : session.teams()) {
            if (!team.core().alive() || !team.upgrades().trapArmed()) continue;
            final Location centre = team.coreLocation().clone().add(0.5, 0.5, 0.5);
            boolean triggered = false;
            // The first pass only decides whether any living enemy is within the trigger radius,
            // using squared distances to avoid a square root.
            for (final Player p : session.world().getPlayers()) {
                final PlayerState ps = session.player(p.getUniqueId());
                if (ps == null || !ps.alive() || ps.team() == team) continue;
                if (p.getLocation().distanceSquared(centre) <= TRAP_RADIUS * TRAP_RADIUS) {
                    triggered = true;
                    break;
                }
            }
            if (!triggered) continue;
            // Consumed before the effects are applied, so one arming fires once; arming it again
            // is left to the upgrades.
            team.upgrades().consumeTrap();
            for (final Player p : session.world().getPlayers()) {
                final PlayerState ps = session.player(p.getUniqueId());
                if (ps == null || !ps.alive() || ps.team() == team) continue;
                // In game ticks at 20 per second: 6 seconds of blindness and 5 seconds of Slowness
                // II for every living enemy within 10 blocks.
                if (p.getLocation().distanceSquared(centre) <= 10.0 * 10.0) {
                    p.addPotionEffect(new PotionEffect(PotionEffectType.BLINDNESS, 120, 0));
                    p.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, 100, 1));
                    p.sendMessage(session.deps().msg().chat("chat.trap-victim"));
                }
            }
            // All online team members are told, wherever they are.
            for (final UUID id : team.members()) {
                session.online(id).ifPresent(p -> {
                    p.sendMessage(session.deps().msg().chat("chat.trap-fired"));
                    Cues.alert(p);
                });
            }
            session.world().spawnParticle(Particle.SMOKE, centre, 60, 1.2, 0.8, 1.2, 0.02);
        }
    }

    /** Which core, if any, sits at these coordinates. */
    public TeamRuntime teamAt(final int x, final int y, final int z) {
        // Exact block match on the core coordinates; the first team that matches wins, and null
        // means no core is there.
        for (final TeamRuntime t : session.teams()) {
            final Location c = t.coreLocation();
            if (c.getBlockX() == x && c.getBlockY() == y && c.getBlockZ() == z) return t;
        }
        return null;
    }

    public void close() {
        for (final TeamRuntime t : session.teams()) {
            // The label reference stays on the team, but refreshLabel's validity check makes later
            // redraws a no-op.
            if (t.coreLabel() != null) t.coreLabel().remove();
        }
    }
}
