// Stand-in: an event about a block.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.event.CancellableEvent;

/**
 * Every block event can be cancelled here, unlike Bukkit, where BlockEvent itself is not
 * cancellable.
 */
public abstract class BlockEvent extends CancellableEvent {
    private final Block block;

    protected BlockEvent(Block block) { this.block = block; }

    public Block getBlock() { return block; }
}
