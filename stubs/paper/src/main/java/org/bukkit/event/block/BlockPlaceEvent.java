// Stand-in: a player placed a block (already in the world; cancelling puts back what was there).
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class BlockPlaceEvent extends BlockEvent {
    private final Block against;
    private final ItemStack inHand;
    private final Player player;

    public BlockPlaceEvent(Block placed, Block against, ItemStack inHand, Player player) {
        super(placed);
        this.against = against;
        this.inHand = inHand;
        this.player = player;
    }

    public Block getBlockPlaced() { return getBlock(); }

    public ItemStack getItemInHand() { return inHand; }

    public Player getPlayer() { return player; }
}
