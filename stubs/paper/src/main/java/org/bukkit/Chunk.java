// Stand-in: a 16x16 column of a world.
package org.bukkit;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.block.data.BlockData;

public class Chunk {
    private final World world;
    private final int x;
    private final int z;

    public Chunk(World world, int x, int z) {
        this.world = world;
        this.x = x;
        this.z = z;
    }

    /** A block by its position inside the chunk (x and z 0-15). */
    public org.bukkit.block.Block getBlock(int bx, int y, int bz) { return world.getBlockAt(x * 16 + bx, y, z * 16 + bz); }

    /** A copy of the chunk's blocks, readable from any thread. */
    public ChunkSnapshot getChunkSnapshot(boolean maxBlockY, boolean biome, boolean temperature) {
        Map<Long, BlockData> copy = new HashMap<>();
        for (Map.Entry<Long, BlockData> e : world.blockMap().entrySet()) {
            long k = e.getKey();
            if (World.keyX(k) >> 4 == x && World.keyZ(k) >> 4 == z) copy.put(k, e.getValue().clone());
        }
        return new ChunkSnapshot(x, z, copy);
    }
}
