// Stand-in: a dropped item stack that nearby players pick up once its delay has run out.
package org.bukkit.entity;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.inventory.ItemStack;
import org.bukkit.event.entity.EntityPickupItemEvent;

import java.util.Map;

import org.bukkit.Bukkit;

public class Item extends Entity {
    private ItemStack stack;
    private int pickupDelay = 10;

    public Item(Location at) { super(at); }

    public ItemStack getItemStack() { return stack.clone(); }

    public void setItemStack(ItemStack s) { stack = s.clone(); }

    public void setPickupDelay(int ticks) { pickupDelay = ticks; }

    @Override
    public void tick() {
        super.tick();
        if (pickupDelay > 0) {
            pickupDelay--;
            return;
        }
        Location at = getLocation();
        for (Player p : getWorld().getPlayers()) {
            // Pickup range here is a 1.5-block sphere around the player's position, not Paper's
            // player hitbox grown by one block sideways.
            if (p.getGameMode() == GameMode.SPECTATOR || p.getLocation().distanceSquared(at) > 2.25) continue;
            EntityPickupItemEvent e = new EntityPickupItemEvent(p, this,
                    Math.max(0, stack.getAmount() - p.getInventory().roomFor(stack)));
            Bukkit.getPluginManager().callEvent(e);
            if (e.isCancelled()) continue;
            Map<Integer, ItemStack> left = p.getInventory().addItem(stack.clone());
            if (left.isEmpty()) {
                remove();
                return;
            }
            stack = left.values().iterator().next();
        }
    }
}
