package link.systemlukas.arenanet.lobby.world;

import link.systemlukas.arenanet.lobby.config.LobbyConfig;
import link.systemlukas.arenanet.lobby.config.Settings;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.FoodLevelChangeEvent;
import org.bukkit.event.player.PlayerInteractEvent;

/**
 * Keeps the lobby intact: no building or block use, no damage and no hunger. A player in the
 * bypass game mode may build and use blocks.
 */
public final class ProtectionListener implements Listener {

    private final Settings settings;

    public ProtectionListener(Settings settings) {
        this.settings = settings;
    }

    private boolean on() {
        return settings.config().protections().enabled();
    }

    private boolean guarded(Player p) {
        LobbyConfig.Protections pr = settings.config().protections();
        return pr.enabled() && !p.getGameMode().name().equals(pr.bypassGamemode());
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onBreak(BlockBreakEvent e) {
        if (guarded(e.getPlayer())) e.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onPlace(BlockPlaceEvent e) {
        if (guarded(e.getPlayer())) e.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.LOW)
    public void onUseBlock(PlayerInteractEvent e) {
        if ((e.getAction() == Action.PHYSICAL || e.getAction() == Action.RIGHT_CLICK_BLOCK) && guarded(e.getPlayer())) {
            e.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onDamage(EntityDamageEvent e) {
        if (on() && e.getEntity() instanceof Player) e.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onHunger(FoodLevelChangeEvent e) {
        if (on() && e.getEntity() instanceof Player) e.setCancelled(true);
    }
}
