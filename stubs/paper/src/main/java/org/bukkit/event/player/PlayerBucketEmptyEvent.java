// Stand-in: a player emptied a bucket onto a block.
package org.bukkit.event.player;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;

public class PlayerBucketEmptyEvent extends PlayerEvent {
    private final Block block;

    public PlayerBucketEmptyEvent(Player player, Block block) {
        super(player);
        this.block = block;
    }
}
