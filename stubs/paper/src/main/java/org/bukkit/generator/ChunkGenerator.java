// Stand-in: shapes new chunks. The stand-in generates no terrain of its own, so a world's blocks
// are only those its region files hold and those plugins set.
package org.bukkit.generator;

public abstract class ChunkGenerator {
    public boolean shouldGenerateNoise() { return false; }

    public boolean shouldGenerateSurface() { return false; }

    public boolean shouldGenerateCaves() { return false; }

    public boolean shouldGenerateDecorations() { return false; }

    public boolean shouldGenerateMobs() { return false; }

    public boolean shouldGenerateStructures() { return false; }
}
