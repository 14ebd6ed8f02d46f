// Stand-in: what a player has open: a top inventory over the player's own. Raw slots number the
// top inventory first, then the player's main rows and hotbar (and, over the crafting grid, the
// armour slots 5-8 and the off hand 45).
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;

public class InventoryView {
    private final HumanEntity player;
    private final Inventory top;
    private final PlayerInventory bottom;

    public InventoryView(HumanEntity player, Inventory top, PlayerInventory bottom) {
        this.player = player;
        this.top = top;
        this.bottom = bottom;
    }

    public HumanEntity getPlayer() { return player; }

    public Inventory getTopInventory() { return top; }

    public PlayerInventory getBottomInventory() { return bottom; }

    private boolean crafting() { return top.getType() == InventoryType.CRAFTING; }

    public Inventory getInventory(int raw) {
        if (raw < 0) return null;
        return raw < top.getSize() ? top : bottom;
    }

    /** The slot within {@link #getInventory} that a raw slot stands for. */
    public int convertSlot(int raw) {
        int t = top.getSize();
        if (raw < t) return raw;
        if (crafting()) {
            if (raw <= 8) return 44 - raw;
            if (raw == 45) return 40;
            return raw >= 36 ? raw - 36 : raw;
        }
        int r = raw - t;
        return r < 27 ? r + 9 : r - 27;
    }

    public InventoryType.SlotType getSlotType(int raw) {
        if (raw < 0) return InventoryType.SlotType.OUTSIDE;
        if (crafting() && raw == 0) return InventoryType.SlotType.RESULT;
        if (crafting() && raw < 5) return InventoryType.SlotType.CRAFTING;
        if (crafting() && raw < 9) return InventoryType.SlotType.ARMOR;
        if (raw < top.getSize()) return InventoryType.SlotType.CONTAINER;
        return convertSlot(raw) < 9 ? InventoryType.SlotType.QUICKBAR : InventoryType.SlotType.CONTAINER;
    }
}
