package link.systemlukas.arenanet.lobby.gui;

import java.util.HashMap;
import java.util.Map;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

/**
 * A chest menu owned by one viewer. Subclasses fill it in {@link #render()}, which runs again on
 * every redraw, so each redraw starts from an empty inventory and no click handlers.
 */
abstract class Menu implements InventoryHolder {

    /** What a click on a slot does. */
    @FunctionalInterface
    interface Click {
        void click(Player p, ClickType type);
    }

    protected final Player viewer;
    private final Inventory inventory;
    private final Map<Integer, Click> handlers = new HashMap<>();

    protected Menu(Player viewer, int rows, Component title) {
        this.viewer = viewer;
        this.inventory = Bukkit.createInventory(this, rows * 9, title);
    }

    protected abstract void render();

    /** Whether the menu is redrawn while open. */
    public boolean live() {
        return false;
    }

    public void open() {
        redraw();
        viewer.openInventory(inventory);
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }

    void redraw() {
        inventory.clear();
        handlers.clear();
        render();
    }

    void click(Player p, int slot, ClickType type) {
        Click handler = handlers.get(slot);
        if (handler != null) handler.click(p, type);
    }

    /** The grey frame: top and bottom rows and both side columns. */
    protected void border() {
        int size = inventory.getSize();
        for (int slot = 0; slot < size; slot++) {
            int col = slot % 9;
            if (slot < 9 || slot >= size - 9 || col == 0 || col == 8) set(slot, ItemBuilder.border());
        }
    }

    /** Fills every slot that is still empty with the filler pane. */
    protected void fillRest() {
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            if (inventory.getItem(slot) == null) set(slot, ItemBuilder.border());
        }
    }

    protected void set(int slot, ItemStack item) {
        inventory.setItem(slot, item);
        handlers.remove(slot);
    }

    protected void set(int slot, ItemStack item, Click handler) {
        inventory.setItem(slot, item);
        handlers.put(slot, handler);
    }
}
