package link.systemlukas.arenanet.game.shop;

import java.util.Map;

import link.systemlukas.arenanet.game.economy.Price;
import link.systemlukas.arenanet.game.economy.Resource;
import link.systemlukas.arenanet.game.economy.Wallet;
import link.systemlukas.arenanet.game.item.Items;

import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/**
 * The bridge between a player's inventory and their purchasing power: the
 * three resources are real stackable items, so spending means scanning the
 * inventory and consuming them.
 */
public final class ResourceBank {

    private final Items items;

    public ResourceBank(Items items) {
        this.items = items;
    }

    /** Counts every resource item in the inventory contents. */
    public Wallet wallet(Inventory inv) {
        // Indexed by Resource ordinal. The ordinals must line up with Wallet's constructor order:
        // slag, cells, shards.
        int[] sum = new int[3];
        for (ItemStack it : inv.getContents()) {
            items.resourceOf(it).ifPresent(r -> sum[r.ordinal()] += it.getAmount());
        }
        return new Wallet(sum[0], sum[1], sum[2]);
    }

    /**
     * Consumes a price from the inventory contents. Callers check
     * {@link #wallet} first; this assumes the price is affordable.
     */
    public void take(Inventory inv, Price price) {
        for (Resource r : Resource.values()) {
            int left = price.get(r);
            // Re-read for each resource, since earlier passes may have cleared slots.
            ItemStack[] contents = inv.getContents();
            // Slots are drained in order, earliest first, until the price for this resource is
            // covered. When the inventory holds less, every matching item is consumed and the
            // shortfall goes unpaid.
            for (int slot = 0; slot < contents.length && left > 0; slot++) {
                ItemStack it = contents[slot];
                if (it == null) {
                    continue;
                }
                if (items.resourceOf(it).filter(x -> x == r).isEmpty()) {
                    continue;
                }
                int take = Math.min(left, it.getAmount());
                left -= take;
                // A fully used stack clears the slot instead of leaving an amount of 0.
                if (take == it.getAmount()) {
                    inv.setItem(slot, null);
                } else {
                    it.setAmount(it.getAmount() - take);
                }
            }
        }
    }

    /**
     * Empties every resource item out of the inventory and returns what was
     * taken.
     */
    public Wallet takeAll(Inventory inv) {
        Wallet w = wallet(inv);
        // Takes exactly the amounts just counted, so the inventory ends with no resource items.
        take(inv, new Price(w.slag(), w.cells(), w.shards()));
        return w;
    }

    /** Gives a resource in stacks of up to 64, dropping what doesn't fit. */
    public void give(Player p, Resource r, int amount) {
        int left = amount;
        // A zero or negative amount gives nothing.
        while (left > 0) {
            // Stacks of at most 64, e.g. 150 becomes 64, 64 and 22.
            int n = Math.min(left, 64);
            Map<Integer, ItemStack> rest = p.getInventory().addItem(items.resource(r, n));
            // addItem returns what did not fit. Dropping it at the player's location means none of
            // the amount is lost.
            for (ItemStack extra : rest.values()) {
                p.getWorld().dropItem(p.getLocation(), extra);
            }
            left -= n;
        }
    }

    /** Gives every resource in a wallet. */
    public void give(Player p, Wallet w) {
        for (Resource r : Resource.values()) {
            // Zero and negative entries are skipped.
            if (w.get(r) > 0) {
                give(p, r, w.get(r));
            }
        }
    }
}
