// Stand-in: a player started to dig a block.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class BlockDamageEvent extends BlockEvent {
    private final Player player;
    private final ItemStack item;

    /**
     * The player and item are kept but cannot be read back, unlike Bukkit's getPlayer and
     * getItemInHand.
     */
    public BlockDamageEvent(Player player, Block block, ItemStack item) {
        super(block);
        this.player = player;
        this.item = item;
    }
}
