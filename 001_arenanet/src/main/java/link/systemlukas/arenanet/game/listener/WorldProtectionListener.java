package link.systemlukas.arenanet.game.listener;

import link.systemlukas.arenanet.game.arena.ArenaController;
import link.systemlukas.arenanet.game.match.MatchSession;
import link.systemlukas.arenanet.game.match.PlayerState;

import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBurnEvent;
import org.bukkit.event.block.BlockFadeEvent;
import org.bukkit.event.block.BlockFormEvent;
import org.bukkit.event.block.BlockFromToEvent;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.EntityChangeBlockEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.entity.FoodLevelChangeEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.weather.WeatherChangeEvent;

/**
 * Keeps the hub and the match world safe from what no other listener handles: damage outside the
 * match, hunger, rain, natural mobs and block changes no player made. In a match only blocks that
 * players placed may go, and a player who falls below the map's void level dies.
 */
public final class WorldProtectionListener implements Listener {

    private final ArenaController arena;

    public WorldProtectionListener(ArenaController arena) {
        this.arena = arena;
    }

    private boolean matchWorld(World w) {
        MatchSession s = arena.session();
        return s != null && s.world().equals(w);
    }

    private boolean guarded(World w) {
        return w.equals(arena.hub().world()) || matchWorld(w);
    }

    /** Only a player-placed block in the match world may change without a player. */
    private boolean mayChange(Block b) {
        MatchSession s = arena.session();
        return matchWorld(b.getWorld()) && s.blocks().breakable(b.getX(), b.getY(), b.getZ());
    }

    /** The combat listener rules damage in the match world; nobody is hurt anywhere else. */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onDamage(EntityDamageEvent e) {
        if (e.getEntity() instanceof Player p && !matchWorld(p.getWorld())) e.setCancelled(true);
    }

    @EventHandler(ignoreCancelled = true)
    public void onHunger(FoodLevelChangeEvent e) {
        if (e.getEntity() instanceof Player p && e.getFoodLevel() < p.getFoodLevel()) e.setCancelled(true);
    }

    @EventHandler(ignoreCancelled = true)
    public void onWeather(WeatherChangeEvent e) {
        if (e.toWeatherState() && guarded(e.getWorld())) e.setCancelled(true);
    }

    /** Plugins still spawn what they need (CUSTOM); nothing spawns by itself. */
    @EventHandler(ignoreCancelled = true)
    public void onSpawn(CreatureSpawnEvent e) {
        if (e.getSpawnReason() != CreatureSpawnEvent.SpawnReason.CUSTOM && guarded(e.getEntity().getWorld())) {
            e.setCancelled(true);
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onExplode(EntityExplodeEvent e) {
        if (guarded(e.getEntity().getWorld())) e.blockList().removeIf(b -> !mayChange(b));
    }

    @EventHandler(ignoreCancelled = true)
    public void onBurn(BlockBurnEvent e) {
        if (guarded(e.getBlock().getWorld()) && !mayChange(e.getBlock())) e.setCancelled(true);
    }

    @EventHandler(ignoreCancelled = true)
    public void onFade(BlockFadeEvent e) {
        if (guarded(e.getBlock().getWorld()) && !mayChange(e.getBlock())) e.setCancelled(true);
    }

    /** Also covers spreading (fire, grass), a kind of forming. */
    @EventHandler(ignoreCancelled = true)
    public void onForm(BlockFormEvent e) {
        if (guarded(e.getBlock().getWorld()) && !mayChange(e.getBlock())) e.setCancelled(true);
    }

    @EventHandler(ignoreCancelled = true)
    public void onFlow(BlockFromToEvent e) {
        if (guarded(e.getToBlock().getWorld()) && !mayChange(e.getToBlock())) e.setCancelled(true);
    }

    @EventHandler(ignoreCancelled = true)
    public void onEntityChangeBlock(EntityChangeBlockEvent e) {
        if (guarded(e.getBlock().getWorld()) && !mayChange(e.getBlock())) e.setCancelled(true);
    }

    /** A living player of a running match who falls below the map's void level dies. */
    @EventHandler(ignoreCancelled = true)
    public void onMove(PlayerMoveEvent e) {
        MatchSession s = arena.session();
        Player p = e.getPlayer();
        if (s == null || !s.running() || !s.world().equals(p.getWorld()) || e.getTo().getY() >= s.map().voidY()) return;
        PlayerState ps = s.player(p.getUniqueId());
        if (ps != null && ps.alive()) s.deaths().kill(p, ps, null);
    }
}
