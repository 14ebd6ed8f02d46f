// Stand-in: a player's 41 slots: 0-8 hotbar, 9-35 main, 36 boots, 37 leggings, 38 chestplate,
// 39 helmet, 40 off hand.
package org.bukkit.inventory;

import java.util.Arrays;

import net.kyori.adventure.text.Component;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;

public class PlayerInventory extends Inventory {
    private int held;

    public PlayerInventory(HumanEntity owner) { super(InventoryType.PLAYER, 41, owner, Component.text("Inventory")); }

    @Override
    public HumanEntity getHolder() { return (HumanEntity) super.getHolder(); }

    @Override
    protected int storageSize() { return 36; }

    public ItemStack[] getStorageContents() { return Arrays.copyOf(getContents(), 36); }

    public int getHeldItemSlot() { return held; }

    public void setHeldItemSlot(int slot) {
        if (slot < 0 || slot > 8) throw new IllegalArgumentException("Slot is not between 0 and 8 inclusive");
        held = slot;
    }

    public ItemStack getItemInMainHand() {
        ItemStack it = getItem(held);
        return it != null ? it : new ItemStack(org.bukkit.Material.AIR, 0);
    }

    public void setHelmet(ItemStack item) { setItem(39, item); }

    public void setChestplate(ItemStack item) { setItem(38, item); }

    public void setLeggings(ItemStack item) { setItem(37, item); }

    public void setBoots(ItemStack item) { setItem(36, item); }
}
