// Stand-in: an immutable copy of one chunk's blocks.
package org.bukkit;

import java.util.Map;

import org.bukkit.block.data.BlockData;

public class ChunkSnapshot {
    private final int x;
    private final int z;
    private final Map<Long, BlockData> blocks;

    public ChunkSnapshot(int x, int z, Map<Long, BlockData> blocks) {
        this.x = x;
        this.z = z;
        this.blocks = blocks;
    }

    public int getX() { return x; }

    public int getZ() { return z; }

    /**
     * A local x or z outside 0-15 just gives air here, while Paper's snapshot throws.
     */
    public BlockData getBlockData(int lx, int y, int lz) {
        BlockData d = blocks.get(World.key((x << 4) + lx, y, (z << 4) + lz));
        return d != null ? d.clone() : Material.AIR.createBlockData();
    }

    public Material getBlockType(int lx, int y, int lz) {
        BlockData d = blocks.get(World.key((x << 4) + lx, y, (z << 4) + lz));
        return d != null ? d.getMaterial() : Material.AIR;
    }
}
