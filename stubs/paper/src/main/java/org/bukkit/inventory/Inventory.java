// Stand-in: slots of item stacks. Reads hand out the stored stacks themselves, so changing a
// returned stack changes the inventory, as Paper's mirrors do.
package org.bukkit.inventory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.kyori.adventure.text.Component;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;

public class Inventory {
    private final InventoryType type;
    private final ItemStack[] contents;
    private final InventoryHolder holder;
    private final Component title;
    private final List<HumanEntity> viewers = new ArrayList<>();

    public Inventory(InventoryType type, int size, InventoryHolder holder, Component title) {
        if (type == InventoryType.CHEST && (size % 9 != 0 || size < 9 || size > 54)) {
            throw new IllegalArgumentException("Chest size must be a multiple of 9 from 9 to 54: " + size);
        }
        this.type = type;
        this.contents = new ItemStack[size];
        this.holder = holder;
        this.title = title;
    }

    /** The 2x2 crafting grid (result slot 0, grid 1-4) shown with a player's own inventory. */
    public static Inventory crafting(InventoryHolder holder) {
        return new Inventory(InventoryType.CRAFTING, 5, holder, Component.text("Crafting"));
    }

    public InventoryType getType() { return type; }

    public int getSize() { return contents.length; }

    public InventoryHolder getHolder() { return holder; }

    public Component title() { return title; }

    public List<HumanEntity> getViewers() { return viewers; }

    public ItemStack getItem(int slot) {
        ItemStack it = contents[slot];
        if (it != null && (it.getType().isAir() || it.getAmount() <= 0)) contents[slot] = it = null;
        return it;
    }

    public void setItem(int slot, ItemStack item) {
        contents[slot] = item == null || item.getType().isAir() ? null : item.clone();
    }

    public ItemStack[] getContents() {
        ItemStack[] out = new ItemStack[contents.length];
        for (int i = 0; i < out.length; i++) out[i] = getItem(i);
        return out;
    }

    public void setContents(ItemStack[] items) {
        for (int i = 0; i < contents.length; i++) setItem(i, i < items.length ? items[i] : null);
    }

    protected int storageSize() { return contents.length; }

    /** Stacks onto similar items first, then into empty slots; returns what did not fit by argument index. */
    public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> left = new HashMap<>();
        for (int i = 0; i < items.length; i++) {
            ItemStack rest = items[i].clone();
            int max = rest.getMaxStackSize();
            for (int s = 0; s < storageSize() && rest.getAmount() > 0; s++) {
                ItemStack have = getItem(s);
                if (have == null || !have.isSimilar(rest) || have.getAmount() >= max) continue;
                int move = Math.min(max - have.getAmount(), rest.getAmount());
                have.setAmount(have.getAmount() + move);
                rest.setAmount(rest.getAmount() - move);
            }
            for (int s = 0; s < storageSize() && rest.getAmount() > 0; s++) {
                if (getItem(s) != null) continue;
                ItemStack put = rest.clone();
                put.setAmount(Math.min(max, rest.getAmount()));
                contents[s] = put;
                rest.setAmount(rest.getAmount() - put.getAmount());
            }
            if (rest.getAmount() > 0) left.put(i, rest);
        }
        return left;
    }

    /** How many of the stack the storage slots could still take. */
    public int roomFor(ItemStack item) {
        int room = 0;
        for (int s = 0; s < storageSize(); s++) {
            ItemStack have = getItem(s);
            if (have == null) room += item.getMaxStackSize();
            else if (have.isSimilar(item)) room += Math.max(0, item.getMaxStackSize() - have.getAmount());
        }
        return room;
    }

    public void clear() { java.util.Arrays.fill(contents, null); }
}
