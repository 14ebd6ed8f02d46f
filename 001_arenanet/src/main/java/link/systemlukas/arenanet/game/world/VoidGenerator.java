package link.systemlukas.arenanet.game.world;

import org.bukkit.generator.ChunkGenerator;

/**
 * Empty chunks: no terrain, caves, decorations, mobs or structures. Match worlds take their
 * blocks from the template's region files; build worlds are painted by the builders.
 */
public final class VoidGenerator extends ChunkGenerator {

    @Override
    public boolean shouldGenerateNoise() {
        return false;
    }

    @Override
    public boolean shouldGenerateSurface() {
        return false;
    }

    @Override
    public boolean shouldGenerateCaves() {
        return false;
    }

    @Override
    public boolean shouldGenerateDecorations() {
        return false;
    }

    @Override
    public boolean shouldGenerateMobs() {
        return false;
    }

    @Override
    public boolean shouldGenerateStructures() {
        return false;
    }
}
