package link.systemlukas.arenanet.game.listener;

import link.systemlukas.arenanet.game.arena.ArenaController;
import link.systemlukas.arenanet.game.match.MatchSession;
import link.systemlukas.arenanet.game.match.PlayerState;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;

/**
 * Bridges Bukkit damage into the death pipeline. Only lethal blows are
 * intercepted — we cancel the event and deliver the kill, never editing
 * health ourselves. Void and environment damage funnel through here too.
 */
public final class CombatListener implements Listener {

    private final ArenaController arena;

    public CombatListener(ArenaController arena) {
        this.arena = arena;
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onDamage(EntityDamageEvent e) {
        if (!(e.getEntity() instanceof Player victim)) return;
        MatchSession s = arena.session();
        if (s == null || !s.world().equals(victim.getWorld())) return;

        PlayerState vs = s.player(victim.getUniqueId());
        // Anyone who is not a living participant of a running match takes no damage here.
        if (vs == null || !s.running() || !vs.alive()) {
            e.setCancelled(true); // no damage outside a live match
            return;
        }

        // PvP by a direct hit or a projectile shot by a player
        if (e instanceof EntityDamageByEntityEvent byEntity) {
            Player attacker = attackerOf(byEntity.getDamager());
            // Self-inflicted hits, such as from one's own projectile, skip the PvP path and are
            // treated as environmental.
            if (attacker != null && !attacker.equals(victim)) {
                PlayerState as = s.player(attacker.getUniqueId());
                // Blocks friendly fire, hits from dead or non-participant attackers, and hits on
                // protected victims.
                if (as == null || !as.alive() || as.team() == vs.team() || s.deaths().isProtected(vs)) {
                    e.setCancelled(true);
                    return;
                }
                // The hit is recorded before the lethality check, so the kill that follows can
                // credit this attacker.
                vs.damagedBy(as.id(), s.matchMs());
                // Only lethal blows are replaced. With 4 health and 5 final damage, 4 - 5 = -1 <=
                // 0, so the event is cancelled and the kill is delivered. Non-lethal hits pass
                // through unchanged.
                if (victim.getHealth() - e.getFinalDamage() <= 0) {
                    e.setCancelled(true);
                    s.deaths().kill(victim, vs, attacker);
                }
                return;
            }
        }

        // environmental: the void is always lethal
        if (e.getCause() == EntityDamageEvent.DamageCause.VOID) {
            // This runs before the protection check, so the void kills protected players as well.
            e.setCancelled(true);
            s.deaths().kill(victim, vs, null);
            return;
        }
        if (s.deaths().isProtected(vs)) {
            e.setCancelled(true); // protected players take no damage
            return;
        }
        if (victim.getHealth() - e.getFinalDamage() <= 0) {
            e.setCancelled(true);
            s.deaths().kill(victim, vs, null);
        }
    }

    private static Player attackerOf(Entity damager) {
        if (damager instanceof Player p) return p;
        if (damager instanceof Projectile proj && proj.getShooter() instanceof Player shooter) return shooter;
        return null;
    }
}
