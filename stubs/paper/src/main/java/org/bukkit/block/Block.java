// Stand-in: a view of one cell of a world's block map.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;

public class Block {
    private final World world;
    private final int x;
    private final int y;
    private final int z;

    public Block(World world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public World getWorld() { return world; }

    public int getX() { return x; }

    public int getY() { return y; }

    public int getZ() { return z; }

    public Location getLocation() { return new Location(world, x, y, z); }

    public Material getType() {
        BlockData d = world.blockData(x, y, z);
        return d == null ? Material.AIR : d.getMaterial();
    }

    public BlockData getBlockData() {
        BlockData d = world.blockData(x, y, z);
        return d == null ? Material.AIR.createBlockData() : d.clone();
    }

    public boolean isEmpty() { return getType().isAir(); }

    public Block getRelative(BlockFace face) {
        return world.getBlockAt(x + face.getModX(), y + face.getModY(), z + face.getModZ());
    }

    // The stand-in runs no block physics, so both forms write the block as given.
    public void setType(Material m) { setType(m, true); }

    public void setType(Material m, boolean applyPhysics) { world.blockData(x, y, z, m.createBlockData()); }

    public void setBlockData(BlockData d) { setBlockData(d, true); }

    /**
     * applyPhysics is ignored here as well, and no neighbouring block is updated.
     */
    public void setBlockData(BlockData d, boolean applyPhysics) { world.blockData(x, y, z, d); }

    @Override
    public boolean equals(Object o) {
        return o instanceof Block b && b.world == world && b.x == x && b.y == y && b.z == z;
    }

    @Override
    public int hashCode() { return Long.hashCode(World.key(x, y, z)) * 31 + world.hashCode(); }

    @Override
    public String toString() { return getType() + " at " + x + " " + y + " " + z; }
}
