// Stand-in: a block forms by itself.
package org.bukkit.event.block;

import org.bukkit.block.Block;

public class BlockFormEvent extends BlockEvent {
    public BlockFormEvent(Block block) { super(block); }
}
