/*
 * Shows a three-row chest menu where each player picks one of the kits, writing the choice into a
 * map handed in by the caller. Opening first redraws the contents for that player, then shows the
 * menu. A click on a kit slot stores that kit under the player's UUID and redraws at once, so the
 * highlighted icon follows the new choice. One inventory backs the menu, and each render replaces
 * its contents for the given player.
 */
package link.systemlukas.arenanet.game.shop;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import link.systemlukas.arenanet.game.item.Items;
import link.systemlukas.arenanet.game.kit.Kit;
import link.systemlukas.arenanet.game.text.Cues;
import link.systemlukas.arenanet.game.text.Msg;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

/**
 * Kit selection menu; stores the chosen kit per player.
 */
public final class KitMenu implements InventoryHolder {

    /**
     * Slot SLOTS[i] holds Kit.values()[i], and both click and render index by that pairing, so
     * this array must match the kit count.
     */
    private static final int[] SLOTS = {11, 13, 15};

    private final Msg msg;
    private final Map<UUID, Kit> selections;
    private final Inventory inventory;

    public KitMenu(Msg msg, Map<UUID, Kit> selections) {
        this.msg = msg;
        this.selections = selections;
        this.inventory = Bukkit.createInventory(this, 27, msg.plain("kit.title"));
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }

    public void open(Player p) {
        render(p);
        p.openInventory(inventory);
        Cues.click(p);
    }

    /**
     * Clicks on any other slot fall through without effect; for example, slot 13 selects kits[1].
     */
    public void click(Player p, int slot) {
        Kit[] kits = Kit.values();
        for (int i = 0; i < SLOTS.length; i++) {
            if (SLOTS[i] == slot) {
                selections.put(p.getUniqueId(), kits[i]);
                Cues.success(p);
                p.sendMessage(msg.chat("kit.selected",
                        Msg.text("kit", kits[i].displayName())));
                render(p);
                return;
            }
        }
    }

    private void render(Player p) {
        ItemStack[] slots = new ItemStack[27];
        for (int i = 0; i < 27; i++) {
            // Fills the frame: the top row (0–8), the bottom row (18–26), and slots 9 and 17 at
            // the middle row's edges.
            if (i < 9 || i >= 18 || i % 9 == 0 || i % 9 == 8) {
                slots[i] = Items.filler();
            }
        }
        // A player with no stored choice sees WARDEN marked, though nothing is written to the map.
        Kit chosen = selections.getOrDefault(p.getUniqueId(), Kit.WARDEN);
        Kit[] kits = Kit.values();
        for (int i = 0; i < kits.length; i++) {
            slots[SLOTS[i]] = icon(kits[i], kits[i] == chosen);
        }
        inventory.setContents(slots);
    }

    private ItemStack icon(Kit kit, boolean selected) {
        Material m = switch (kit) {
            case WARDEN -> Material.SHIELD;
            case BREACHER -> Material.IRON_AXE;
            case MENDER -> Material.GOLDEN_APPLE;
        };
        List<Component> lore = new ArrayList<>();
        lore.add(Msg.parse("<#a89d8b>" + kit.role()));
        lore.add(Component.empty());
        lore.add(Msg.parse("<#ff7a1a>Passive"));
        // The prefix is dropped because the "Passive" heading above already labels the line.
        lore.add(Msg.parse("<#f3ead8>" + kit.passive().replace("Passive: ", "")));
        lore.add(Component.empty());
        lore.add(Msg.parse("<#ff7a1a>Ability"));
        lore.add(Msg.parse("<#f3ead8>" + kit.active()));
        lore.add(Msg.parse("<#a89d8b>Cooldown " + kit.cooldownSeconds() + " s"));
        lore.add(Component.empty());
        lore.add(msg.plain(selected ? "kit.action-selected" : "kit.action-select"));
        return Items.icon(m, 1,
                Msg.parse("<#f3ead8><b>" + kit.displayName()), lore, selected);
    }
}
