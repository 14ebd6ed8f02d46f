package link.systemlukas.arenanet.game.listener;

import link.systemlukas.arenanet.game.arena.ArenaController;
import link.systemlukas.arenanet.game.item.Items;
import link.systemlukas.arenanet.game.match.MatchSession;
import link.systemlukas.arenanet.game.match.PlayerState;
import link.systemlukas.arenanet.game.shop.KitMenu;
import link.systemlukas.arenanet.game.shop.ShopMenu;

import org.bukkit.GameMode;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerSwapHandItemsEvent;

/**
 * Routes clicks into our menus, gates the inventory actions a live match
 * allows, keeps bound items in place and credits picked-up resources.
 */
public final class InventoryListener implements Listener {

    private final ArenaController arena;
    private final Items items;

    public InventoryListener(ArenaController arena, Items items) {
        this.arena = arena;
        this.items = items;
    }

    private boolean staff(Player p) {
        return p.getGameMode() == GameMode.CREATIVE && p.hasPermission("arenanet.admin");
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onClick(InventoryClickEvent e) {
        if (!(e.getWhoClicked() instanceof Player p)) return;

        // Our menus own their clicks entirely.
        var holder = e.getView().getTopInventory().getHolder();
        // Menus are checked before the staff bypass, so even staff cannot move menu items.
        if (holder instanceof ShopMenu shopMenu) {
            e.setCancelled(true);
            // Only a click on our menu acts; clicks in the player's own
            // inventory are ignored.
            if (e.getClickedInventory() == e.getView().getTopInventory()) {
                shopMenu.click(p, e.getRawSlot());
            }
            return;
        }
        if (holder instanceof KitMenu kitMenu) {
            e.setCancelled(true);
            if (e.getClickedInventory() == e.getView().getTopInventory()) {
                kitMenu.click(p, e.getRawSlot());
            }
            return;
        }

        // Staff skip the locks below, but not the menu handling above.
        if (staff(p)) return;

        MatchSession s = arena.session();
        boolean inMatch = s != null && s.world().equals(p.getWorld());
        // This covers every inventory click outside the match world, including in the player's own
        // inventory.
        if (!inMatch) {
            // Outside the match world all inventories are locked.
            e.setCancelled(true);
            return;
        }
        // In a match: armor, crafting and result slots stay locked.
        if (e.getSlotType() == InventoryType.SlotType.ARMOR
                || e.getSlotType() == InventoryType.SlotType.RESULT
                || e.getSlotType() == InventoryType.SlotType.CRAFTING
                || (e.getView().getTopInventory().getType() == InventoryType.CRAFTING
                        && e.getSlot() < 0 && e.getClick().isShiftClick())) {
            e.setCancelled(true);
        }
    }

    @EventHandler
    public void onDrag(InventoryDragEvent e) {
        var holder = e.getView().getTopInventory().getHolder();
        if (holder instanceof ShopMenu || holder instanceof KitMenu) {
            // Only drags in menus are blocked here. Other drags are left alone.
            e.setCancelled(true); // menus: no drag-painting across the display
        }
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onDrop(PlayerDropItemEvent e) {
        Player p = e.getPlayer();
        if (staff(p)) return;
        MatchSession s = arena.session();
        boolean inMatch = s != null && s.world().equals(p.getWorld());
        // Bound items never leave the inventory; other items may, during a match.
        if (!inMatch || items.isBound(e.getItemDrop().getItemStack())) {
            e.setCancelled(true);
        }
    }

    @EventHandler
    public void onSwap(PlayerSwapHandItemsEvent e) {
        // Hand swapping is blocked for non-staff everywhere, matches included.
        if (!staff(e.getPlayer())) e.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onPickup(EntityPickupItemEvent e) {
        if (!(e.getEntity() instanceof Player p)) return;
        MatchSession s = arena.session();
        if (s == null || !s.world().equals(p.getWorld())) {
            e.setCancelled(true);
            return;
        }
        PlayerState ps = s.player(p.getUniqueId());
        // A pickup is cancelled whenever the match is not running, even for living participants.
        if (ps == null || !ps.alive() || !s.running()) {
            e.setCancelled(true); // only living players in a running match pick up
            return;
        }
        // Credit what they absorb: the stack less what stays on the ground.
        items.resourceOf(e.getItem().getItemStack())
                .ifPresent(r -> ps.stats().addResources(e.getItem().getItemStack().getAmount() - e.getRemaining()));
    }
}
