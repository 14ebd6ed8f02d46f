// Stand-in: a candle block state (1 to 4 candles).
package org.bukkit.block.data.type;

import org.bukkit.block.data.Lightable;

public interface Candle extends Lightable {
    void setCandles(int candles);
}
