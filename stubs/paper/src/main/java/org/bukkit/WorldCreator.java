// Stand-in: what to load a world with.
package org.bukkit;

import org.bukkit.generator.ChunkGenerator;

public class WorldCreator {
    private final String name;
    private ChunkGenerator generator;
    private boolean structures = true;

    public WorldCreator(String name) { this.name = name; }

    public String name() { return name; }

    public WorldCreator generator(ChunkGenerator g) {
        generator = g;
        return this;
    }

    public ChunkGenerator generator() { return generator; }

    /**
     * Stored, but no getter returns it, unlike Bukkit's generateStructures().
     */
    public WorldCreator generateStructures(boolean b) {
        structures = b;
        return this;
    }

    public World createWorld() { return Bukkit.createWorld(this); }
}
