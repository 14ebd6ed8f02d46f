// Stand-in: a block state that faces one of the compass directions.
package org.bukkit.block.data;

import org.bukkit.block.BlockFace;

public interface Rotatable extends BlockData {
    void setRotation(BlockFace face);
}
