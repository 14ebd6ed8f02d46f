// Stand-in: a human with an inventory, a game mode and an open inventory view.
package org.bukkit.entity;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

public class HumanEntity extends LivingEntity implements InventoryHolder {
    private final String name;
    private final PlayerInventory inventory = new PlayerInventory(this);
    private final Map<Material, Integer> cooldowns = new HashMap<>();
    private GameMode gameMode = GameMode.SURVIVAL;
    private InventoryView view;
    private ItemStack cursor;

    protected HumanEntity(Location at, UUID uuid, String name) {
        super(at, uuid);
        this.name = name;
    }

    @Override
    public String getName() { return name; }

    @Override
    public PlayerInventory getInventory() { return inventory; }

    public GameMode getGameMode() { return gameMode; }

    public void setGameMode(GameMode mode) { gameMode = mode; }

    /** The open inventory; the player's own (crafting) view when no other is open. */
    public InventoryView getOpenInventory() {
        return view != null ? view : new InventoryView(this, Inventory.crafting(this), inventory);
    }

    public InventoryView openInventory(Inventory top) {
        // Neither InventoryOpenEvent nor InventoryCloseEvent is called here or in closeInventory.
        // In Paper, the open event can cancel the opening and closing notifies listeners.
        closeInventory();
        view = new InventoryView(this, top, inventory);
        top.getViewers().add(this);
        return view;
    }

    public void closeInventory() {
        if (view != null) view.getTopInventory().getViewers().remove(this);
        view = null;
    }

    public ItemStack getItemOnCursor() { return cursor; }

    public void setItemOnCursor(ItemStack item) { cursor = item; }

    public void setCooldown(Material m, int ticks) { cooldowns.put(m, ticks); }

    @Override
    public void tick() {
        super.tick();
        cooldowns.replaceAll((m, t) -> t - 1);
        cooldowns.values().removeIf(t -> t <= 0);
    }
}
