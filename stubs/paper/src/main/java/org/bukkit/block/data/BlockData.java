// Stand-in: a block state (material plus properties).
package org.bukkit.block.data;

import org.bukkit.Color;
import org.bukkit.Material;

public interface BlockData extends Cloneable {
    Material getMaterial();

    /** The state as text, e.g. "minecraft:white_candle[candles=3,lit=true]". */
    String getAsString();

    Color getMapColor();

    BlockData clone();
}
