// Stand-in: a block state that can be lit.
package org.bukkit.block.data;

public interface Lightable extends BlockData {
    void setLit(boolean lit);
}
