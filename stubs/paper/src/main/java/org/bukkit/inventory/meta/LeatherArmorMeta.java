// Stand-in: leather armour carries a dye colour.
package org.bukkit.inventory.meta;

import java.util.Objects;

import org.bukkit.Color;

public class LeatherArmorMeta extends ItemMeta {
    private Color color;

    public void setColor(Color c) { color = c; }

    @Override
    public boolean equals(Object o) { return super.equals(o) && Objects.equals(((LeatherArmorMeta) o).color, color); }

    @Override
    public int hashCode() { return super.hashCode(); }
}
