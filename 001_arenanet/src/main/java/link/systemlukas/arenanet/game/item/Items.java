package link.systemlukas.arenanet.game.item;

import java.util.List;
import java.util.Optional;

import link.systemlukas.arenanet.game.economy.Resource;
import link.systemlukas.arenanet.game.text.Msg;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * The single place that knows how ArenaNet identifies its own items.
 *
 * <p>Items are identified by a tag written into the item's {@code PersistentDataContainer}, never
 * by material or display name. Only items that carry the tag are recognised.
 *
 * <p><b>Lore is not the source of truth.</b> Translated, recoloured or reformatted lore breaks any
 * scheme that parses display text back into meaning. The tag survives all of that.
 */
public final class Items {

    public static final String TAG_LEAVE = "leave";
    public static final String TAG_KIT_SELECTOR = "kit-selector";
    public static final String TAG_ABILITY = "ability";
    public static final String TAG_WAND = "wand";

    /**
     * Currency tags are this prefix plus the enum constant name, e.g. "resource:SLAG".
     */
    private static final String RESOURCE_PREFIX = "resource:";

    private final NamespacedKey key;

    public Items(JavaPlugin plugin) {
        // The key is namespaced to this plugin, so a "tag" key written by another plugin is a
        // different key.
        this.key = new NamespacedKey(plugin, "tag");
    }

    // --- text helpers -------------------------------------------------------------------

    /** Removes Minecraft's default italics from a component, which would otherwise sit on every line. */
    public static Component plain(Component c) {
        // Only fills italic when unset, so a component that sets italic itself keeps it.
        return c.decorationIfAbsent(TextDecoration.ITALIC, TextDecoration.State.FALSE);
    }

    // --- materials + items --------------------------------------------------------------

    /** The item material used for each currency. */
    public static Material materialOf(Resource r) {
        // An exhaustive switch over the enum, so adding a Resource constant fails to compile until
        // it gets a material here.
        return switch (r) {
            case SLAG -> Material.COPPER_INGOT;
            case CELLS -> Material.PRISMARINE_CRYSTALS;
            case SHARDS -> Material.ECHO_SHARD;
        };
    }

    /** The visible, stacking item for one currency. */
    public ItemStack resource(Resource r, int amount) {
        ItemStack it = new ItemStack(materialOf(r), amount);
        it.editMeta(meta -> {
            meta.displayName(plain(Msg.parse("<" + r.hex() + "><b>" + r.displayName() + "</b>")));
            meta.lore(List.of(
                    plain(Msg.parse("<#a89d8b>Currency of the arena.")),
                    plain(Msg.parse("<#a89d8b>Spend it at a shop terminal."))));
            // Identity lives only in this tag; name and lore above are display text and are never
            // read back.
            meta.getPersistentDataContainer().set(key, PersistentDataType.STRING, RESOURCE_PREFIX + r.name());
        });
        return it;
    }

    /** The resource an item represents, or empty if it is not one of our currency items. */
    public Optional<Resource> resourceOf(ItemStack it) {
        String tag = tag(it);
        // Untagged items and tags for other purposes, such as "wand", both give empty.
        if (tag == null || !tag.startsWith(RESOURCE_PREFIX)) return Optional.empty();
        try {
            // valueOf needs the exact constant name, so renaming a Resource constant orphans items
            // already tagged with the old name.
            return Optional.of(Resource.valueOf(tag.substring(RESOURCE_PREFIX.length())));
        } catch (IllegalArgumentException e) {
            // a tag this build does not know — ignore it rather than trust it
            return Optional.empty();
        }
    }

    // --- identification -----------------------------------------------------------------

    /** The tag on an item, or {@code null} if it is not one of ours. */
    public String tag(ItemStack it) {
        // A null item or one without meta counts as untagged.
        if (it == null || !it.hasItemMeta()) return null;
        return it.getItemMeta().getPersistentDataContainer().get(key, PersistentDataType.STRING);
    }

    public boolean is(ItemStack it, String tag) {
        // A null or untagged item yields null, which never equals tag; tag itself must not be
        // null.
        return tag.equals(tag(it));
    }

    /** True for any tagged item that is not a currency item. */
    public boolean isBound(ItemStack it) {
        String t = tag(it);
        // Currency items are tagged but not bound; untagged items are neither.
        return t != null && !t.startsWith(RESOURCE_PREFIX);
    }

    /** Builds an item carrying one of our tags. */
    public ItemStack tagged(Material material, String tag, Component name, List<Component> lore) {
        ItemStack it = new ItemStack(material);
        it.editMeta(meta -> {
            meta.displayName(plain(name));
            meta.lore(lore.stream().map(Items::plain).toList());
            meta.getPersistentDataContainer().set(key, PersistentDataType.STRING, tag);
            meta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES, ItemFlag.HIDE_ADDITIONAL_TOOLTIP);
        });
        return it;
    }

    /** Padding for empty slots: a grey, nameless pane with no tooltip. */
    public static ItemStack filler() {
        ItemStack it = new ItemStack(Material.GRAY_STAINED_GLASS_PANE);
        it.editMeta(meta -> {
            meta.displayName(Component.empty());
            meta.setHideTooltip(true);  // nothing to hover, so do not even draw a tooltip box
        });
        return it;
    }

    /**
     * A non-interactive item for menus and shops.
     *
     * <p>Name and lore are made non-italic, since Minecraft renders custom item text in italics
     * unless a component explicitly opts out of it.
     */
    public static ItemStack icon(Material material, int amount, Component name, List<Component> lore, boolean glint) {
        // Icons carry no tag, so tag() returns null for them and is() and isBound() never match
        // them.
        ItemStack it = new ItemStack(material, amount);
        it.editMeta(meta -> {
            meta.displayName(plain(name));
            meta.lore(lore.stream().map(Items::plain).toList());
            meta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES, ItemFlag.HIDE_ADDITIONAL_TOOLTIP, ItemFlag.HIDE_ENCHANTS);
            if (glint) meta.setEnchantmentGlintOverride(true);
        });
        return it;
    }
}
