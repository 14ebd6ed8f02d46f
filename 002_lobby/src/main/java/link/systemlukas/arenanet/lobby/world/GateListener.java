/*
 * Sends right-clicks and hits on lobby Interaction entities through one handler that looks up the
 * entity's point of interest. Gate points are rate-limited per player, then either start parkour
 * or open the game selector, and the event that triggered them is cancelled.
 */
package link.systemlukas.arenanet.lobby.world;

import link.systemlukas.arenanet.lobby.gui.Menus;
import link.systemlukas.arenanet.lobby.parkour.ParkourService;
import link.systemlukas.arenanet.lobby.util.Cooldowns;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Interaction;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;

/** Portal entities are invisible Interactions, not blocks. */
public final class GateListener implements Listener {

  private static final long COOLDOWN_MS = 400L;

  private final LobbyEntities entities;
  private final Menus menus;
  private final ParkourService parkour;
  /**
   * Per-player timestamps from the wall clock back the 400 ms gate cooldown.
   */
  private final Cooldowns cooldown = new Cooldowns(System::currentTimeMillis);

  public GateListener(LobbyEntities entities, Menus menus, ParkourService parkour) {
    this.entities = entities;
    this.menus = menus;
    this.parkour = parkour;
  }

  @EventHandler(priority = EventPriority.HIGH)
  public void onInteract(PlayerInteractEntityEvent e) {
    if (e.getRightClicked() instanceof Interaction i && handle(e.getPlayer(), i)) {
      e.setCancelled(true);
    }
  }

  @EventHandler(priority = EventPriority.HIGH)
  public void onAttack(EntityDamageByEntityEvent e) {
    // Hitting the invisible gate also counts, and cancelling the event keeps the damage from
    // applying.
    if (e.getDamager() instanceof Player p && e.getEntity() instanceof Interaction i
        && handle(p, i)) {
      e.setCancelled(true);
    }
  }

  private boolean handle(Player p, Entity target) {
    String poi = entities.poiOf(target);
    // Entities with no point of interest, or one that is not a gate, are left alone and the event
    // goes on.
    if (poi == null || !poi.startsWith("gate:")) {
      return false;
    }
    if (!cooldown.tryUse(p.getUniqueId(), COOLDOWN_MS)) {
      // A refused use still returns true, so repeated clicks during the cooldown stay cancelled.
      return true;
    }
    if (poi.equals("gate:parkour")) {
      parkour.start(p);
    } else {
      // Every gate other than gate:parkour opens the selector.
      menus.openSelector(p);
    }
    return true;
  }
}
