package link.systemlukas.arenanet.game.match;

import java.util.UUID;

import link.systemlukas.arenanet.game.build.BlockRules;
import link.systemlukas.arenanet.game.kit.Kit;
import link.systemlukas.arenanet.game.text.Cues;
import link.systemlukas.arenanet.game.text.Msg;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.attribute.Attribute;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Vector;

/**
 * Kit abilities, each on a cooldown: the Warden shield-wall, the Breacher dash and the Mender pulse.
 * Walls are time-limited, the dash is a fixed velocity, the pulse is a radius plus an amount.
 *
 * <p>Also the passives: the team haste upgrade and the Mender's regeneration near the core, re-applied
 * on a slow cadence.
 */
public final class AbilityService {

    private static final long PASSIVE_INTERVAL_MS = 2000;
    private static final long WALL_LIFETIME_MS = 12_000;

    private final MatchSession session;
    private long nextPassiveMs;

    public AbilityService(final MatchSession session) {
        this.session = session;
    }

    /** Use the ability. The cooldown stays only when it actually did something. */
    public void use(final Player p, final PlayerState ps) {
        if (!session.running() || !ps.alive()) return;
        final long now = session.deps().clock().getAsLong();
        // Long multiply, so a large cooldown in seconds cannot overflow int before it becomes
        // milliseconds.
        final long cooldownMs = ps.kit().cooldownSeconds() * 1000L;
        // The cooldown starts here, before the ability runs, and is handed back below if the
        // ability does nothing.
        if (!session.cooldowns().tryUse(p.getUniqueId(), now, cooldownMs)) {
            final long left = session.cooldowns().remainingMs(p.getUniqueId(), now);
            // (left + 999) / 1000 rounds up, so 1 ms left shows 1 second, 1000 ms shows 1 and 1001
            // ms shows 2.
            p.sendActionBar(session.deps().msg().plain("hud.ability-cooldown",
                    Msg.num("seconds", (left + 999) / 1000)));
            Cues.deny(p);
            return;
        }
        final boolean ok = switch (ps.kit()) {
            case WARDEN -> bulwark(p, ps);
            case BREACHER -> surge(p);
            case MENDER -> pulse(p, ps);
        };
        if (!ok) {
            // Nothing happened; give the cooldown back rather than punish the player.
            session.cooldowns().clear(p.getUniqueId());
            Cues.deny(p);
            return;
        }
        // Item cooldown in ticks at 20 per second, e.g. 15 s gives 300 ticks. It is only shown
        // after a successful use.
        p.setCooldown(GearService.abilityMaterial(ps.kit()), ps.kit().cooldownSeconds() * 20);
        Cues.success(p);
    }

    public void clearCooldown(final Player p, final PlayerState ps) {
        session.cooldowns().clear(p.getUniqueId());
        p.setCooldown(GearService.abilityMaterial(ps.kit()), 0);
    }

    // --- Bulwark: a short wall of team blocks ahead of the Warden ------------------------------

    /** Place a 5x3 wall three blocks in front of the player, out of their team's terracotta. */
    private boolean bulwark(final Player p, final PlayerState ps) {
        final Vector look = p.getLocation().getDirection().setY(0);
        // Looking straight up or down leaves no horizontal direction to build toward.
        if (look.lengthSquared() < 1.0e-6) return false;
        // Snap to a cardinal so the wall is a clean line, not a diagonal mess.
        final boolean alongX = Math.abs(look.getX()) >= Math.abs(look.getZ());
        final int dirX = alongX ? (look.getX() > 0 ? 1 : -1) : 0;
        final int dirZ = alongX ? 0 : (look.getZ() > 0 ? 1 : -1);
        // Block-aligned origin three blocks ahead. The wall runs across the facing axis, w -2..2
        // wide and h 0..2 high.
        final Location base = p.getLocation().getBlock().getLocation()
                .add(dirX * 3, 0, dirZ * 3);
        final Material wall = TeamStyle.terracotta(ps.team().color());
        int placed = 0;
        for (int w = -2; w <= 2; w++) {
            for (int h = 0; h < 3; h++) {
                final int x = base.getBlockX() + (alongX ? 0 : w);
                final int z = base.getBlockZ() + (alongX ? w : 0);
                final int y = base.getBlockY() + h;
                final Block b = session.world().getBlockAt(x, y, z);
                // Only air is filled, so terrain or other blocks leave gaps in the wall.
                if (!b.getType().isAir()) continue;
                if (session.blocks().checkPlace(x, y, z) != BlockRules.Denial.NONE) continue;
                b.setType(wall, false);
                // Recorded in the block bookkeeping so that removeWallBlock can pair it with
                // removed().
                session.blocks().placed(x, y, z);
                // Scheduled on match time, 12 s after placement.
                session.delayed().schedule(session.matchMs() + WALL_LIFETIME_MS,
                        () -> removeWallBlock(x, y, z, wall));
                placed++;
            }
        }
        if (placed > 0) {
            session.world().spawnParticle(Particle.CLOUD, base.clone().add(0.5, 1, 0.5),
                    20, 1.5, 1.0, 0.3, 0.02);
        }
        return placed > 0;
    }

    private void removeWallBlock(final int x, final int y, final int z, final Material wall) {
        final Block b = session.world().getBlockAt(x, y, z);
        // A cell that has since been replaced by another material, or is no longer breakable, is
        // left alone.
        if (b.getType() == wall && session.blocks().breakable(x, y, z)) {
            b.setType(Material.AIR, false);
            session.blocks().removed(x, y, z); // keep the block bookkeeping in sync with the world
        }
    }

    // --- Surge: a sprint that lifts you over small obstacles (Breacher) ------------------------

    private boolean surge(final Player p) {
        final Vector v = p.getLocation().getDirection().setY(0);
        if (v.lengthSquared() < 1.0e-6) return false;
        // Fixed horizontal speed of 1.6 plus a 0.38 upward kick. Vertical look is ignored.
        p.setVelocity(v.normalize().multiply(1.6).setY(0.38));
        p.getWorld().spawnParticle(Particle.CLOUD, p.getLocation(), 12, 0.3, 0.1, 0.3, 0.05);
        return true;
    }

    // --- Pulse: a ring of team heal and core repair (Mender) -----------------------------------

    private boolean pulse(final Player p, final PlayerState ps) {
        final double radius = 7.0;
        int healed = 0;
        for (final UUID id : ps.team().members()) {
            final Player mate = session.online(id).orElse(null);
            final PlayerState ms = session.player(id);
            if (mate == null || ms == null || !ms.alive()) continue;
            if (mate.getLocation().distanceSquared(p.getLocation()) > radius * radius) continue;
            final double max = mate.getAttribute(Attribute.MAX_HEALTH).getValue();
            // Heals 6 health, capped at the mate's maximum. The Mender counts as a member in range
            // and is healed too.
            mate.setHealth(Math.min(max, mate.getHealth() + 6.0));
            mate.getWorld().spawnParticle(Particle.HEART, mate.getLocation().add(0, 2, 0), 4, 0.3, 0.2, 0.3);
            healed++;
        }
        // The pulse also repairs the team's core when the Mender is close enough.
        final Location core = ps.team().coreLocation().clone().add(0.5, 0.5, 0.5);
        // Core repair reaches 9 blocks, wider than the 7-block heal. On its own it does not count
        // as success, so the cooldown is still refunded.
        if (core.distanceSquared(p.getLocation()) <= 9.0 * 9.0) {
            final double repaired = ps.team().core().heal(5.0);
            if (repaired > 0) {
                session.cores().refreshLabel(ps.team());
                p.sendActionBar(session.deps().msg().plain("hud.pulse-core",
                        Msg.num("hp", (int) Math.ceil(repaired))));
            }
        }
        session.world().spawnParticle(Particle.HAPPY_VILLAGER, p.getLocation().add(0, 1, 0),
                24, 3.0, 0.6, 3.0, 0.0);
        return healed > 0;
    }

    // --- Passives -------------------------------------------------------------------------------

    /** Re-apply the slow passives at most once per interval. */
    public void tickPassives(final long t) {
        // nextPassiveMs starts at 0, so the first call always applies the passives.
        if (t < nextPassiveMs) return;
        nextPassiveMs = t + PASSIVE_INTERVAL_MS;
        for (final PlayerState ps : session.players()) {
            final Player p = session.online(ps.id()).orElse(null);
            if (p == null || !ps.alive()) continue;
            final int haste = ps.team().upgrades().hasteAmplifier();
            // A negative amplifier means the team has no haste upgrade.
            if (haste >= 0) {
                // 70 ticks (3.5 s) outlasts the 2 s cadence, so the effect never lapses between
                // re-applications. It is ambient and shows no particles or icon.
                p.addPotionEffect(new PotionEffect(
                        PotionEffectType.HASTE, 70, haste, true, false, false));
            }
            if (ps.kit() == Kit.MENDER && ps.team().core().alive()) {
                final Location core = ps.team().coreLocation().clone().add(0.5, 0.5, 0.5);
                if (core.distanceSquared(p.getLocation()) <= 8.0 * 8.0) {
                    p.addPotionEffect(new PotionEffect(
                            PotionEffectType.REGENERATION, 70, 0, true, false, false));
                }
            }
        }
    }
}
