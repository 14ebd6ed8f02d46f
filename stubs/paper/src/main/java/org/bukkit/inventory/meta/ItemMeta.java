// Stand-in: an item's name, lore, flags, enchantments and tagged data.
package org.bukkit.inventory.meta;

import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.kyori.adventure.text.Component;

import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.persistence.PersistentDataContainer;

public class ItemMeta implements Cloneable {
    private Component displayName;
    private List<Component> lore;
    private EnumSet<ItemFlag> flags = EnumSet.noneOf(ItemFlag.class);
    private Map<Enchantment, Integer> enchants = new LinkedHashMap<>();
    private boolean unbreakable;
    private boolean hideTooltip;
    private Boolean glint;
    private org.bukkit.NamespacedKey model;
    private PersistentDataContainer data = new PersistentDataContainer();

    /** The meta kind of a material: leather armour and fireworks carry more. */
    public static ItemMeta forType(Material m) {
        if (m.name().startsWith("LEATHER_")) return new LeatherArmorMeta();
        if (m == Material.FIREWORK_ROCKET) return new FireworkMeta();
        if (m == Material.PLAYER_HEAD) return new SkullMeta();
        return new ItemMeta();
    }

    public boolean isEmpty() {
        return displayName == null && lore == null && flags.isEmpty() && enchants.isEmpty() && !unbreakable
                && !hideTooltip && glint == null && data.isEmpty();
    }

    public Component displayName() { return displayName; }

    public void displayName(Component name) { displayName = name; }

    public List<Component> lore() { return lore; }

    public void lore(List<? extends Component> l) { lore = l == null ? null : List.copyOf(l); }

    public void addItemFlags(ItemFlag... f) { flags.addAll(List.of(f)); }

    public boolean addEnchant(Enchantment e, int level, boolean ignoreLevelLimit) {
        return !Objects.equals(enchants.put(e, level), level);
    }

    public Map<Enchantment, Integer> getEnchants() { return Map.copyOf(enchants); }

    public void setUnbreakable(boolean b) { unbreakable = b; }

    public void setHideTooltip(boolean b) { hideTooltip = b; }

    public void setEnchantmentGlintOverride(Boolean b) { glint = b; }

    public void setItemModel(org.bukkit.NamespacedKey key) { model = key; }

    public PersistentDataContainer getPersistentDataContainer() { return data; }

    @Override
    public ItemMeta clone() {
        try {
            ItemMeta c = (ItemMeta) super.clone();
            c.flags = EnumSet.copyOf(flags);
            c.enchants = new LinkedHashMap<>(enchants);
            c.data = data.copy();
            return c;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ItemMeta m && m.getClass() == getClass() && Objects.equals(m.displayName, displayName)
                && Objects.equals(m.lore, lore) && m.flags.equals(flags) && m.enchants.equals(enchants)
                && m.unbreakable == unbreakable && m.hideTooltip == hideTooltip && Objects.equals(m.glint, glint)
                && m.data.equals(data);
    }

    @Override
    public int hashCode() { return Objects.hash(displayName, lore, data); }
}
