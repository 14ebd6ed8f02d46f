// Stand-in: a stack of one material with optional meta.
package org.bukkit.inventory;

import java.util.Objects;
import java.util.function.Consumer;

import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;

public class ItemStack implements Cloneable {
    private Material type;
    private int amount;
    private ItemMeta meta;

    public ItemStack(Material type) { this(type, 1); }

    public ItemStack(Material type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    public Material getType() { return type; }

    public int getAmount() { return amount; }

    public void setAmount(int a) { amount = a; }

    public int getMaxStackSize() { return type.getMaxStackSize(); }

    public boolean hasItemMeta() { return meta != null && !meta.isEmpty(); }

    /** A copy of the meta; changes count once given back with {@link #setItemMeta}. */
    public ItemMeta getItemMeta() { return meta != null ? meta.clone() : ItemMeta.forType(type); }

    public boolean setItemMeta(ItemMeta m) {
        meta = m == null ? null : m.clone();
        return true;
    }

    public boolean editMeta(Consumer<? super ItemMeta> edit) {
        ItemMeta m = getItemMeta();
        edit.accept(m);
        return setItemMeta(m);
    }

    /** Same material and meta; the amount may differ. */
    public boolean isSimilar(ItemStack o) {
        return o != null && o.type == type && Objects.equals(o.hasItemMeta() ? o.meta : null, hasItemMeta() ? meta : null);
    }

    @Override
    public ItemStack clone() {
        ItemStack c = new ItemStack(type, amount);
        c.meta = meta == null ? null : meta.clone();
        return c;
    }

    @Override
    public boolean equals(Object o) { return o instanceof ItemStack s && s.amount == amount && isSimilar(s); }

    @Override
    public int hashCode() { return Objects.hash(type, amount); }

    @Override
    public String toString() { return type + " x" + amount; }
}
