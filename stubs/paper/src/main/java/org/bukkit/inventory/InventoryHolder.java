// Stand-in: what owns an inventory (a player, a plugin's menu).
package org.bukkit.inventory;

public interface InventoryHolder {
    Inventory getInventory();
}
