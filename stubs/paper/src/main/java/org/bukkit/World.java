// Stand-in: a world kept as a block map in memory, with its entities, rules and border.
package org.bukkit;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.function.Predicate;

import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.weather.WeatherChangeEvent;
import org.bukkit.generator.ChunkGenerator;
import org.bukkit.inventory.ItemStack;

import link.systemlukas.arenanet.stub.paper.Regions;

public class World {
    private final Server server;
    private final String name;
    private final File folder;
    private final ChunkGenerator generator;
    /** Non-air blocks by packed position; see {@link #key}. */
    private final Map<Long, BlockData> blocks = new HashMap<>();
    private final List<Entity> entities = new CopyOnWriteArrayList<>();
    private final Map<GameRule<?>, Object> rules = new HashMap<>();
    private final WorldBorder border = new WorldBorder();
    private final java.util.Deque<Shown> shown = new java.util.ArrayDeque<>();
    private final java.util.Set<Long> forceLoaded = new java.util.HashSet<>();
    private Location spawn;
    private Difficulty difficulty = Difficulty.NORMAL;
    private long time;
    private boolean storm;
    private boolean thundering;
    private boolean keepSpawnInMemory = true;

    public World(Server server, String name, File folder, ChunkGenerator generator) {
        this.server = server;
        this.name = name;
        this.folder = folder;
        this.generator = generator;
        this.spawn = new Location(this, 0, 64, 0);
    }

    public static long key(int x, int y, int z) {
        return ((long) (x & 0x3FFFFFF) << 38) | ((long) (z & 0x3FFFFFF) << 12) | (y & 0xFFF);
    }

    public static int keyX(long k) { return (int) (k >> 38); }

    public static int keyZ(long k) { return (int) ((k << 26) >> 38); }

    public static int keyY(long k) { return (int) ((k << 52) >> 52); }

    public String getName() { return name; }

    public File getWorldFolder() { return folder; }

    /**
     * Fixed for every world; Paper reports the height limits of the world's own dimension, so a
     * nether or end world differs.
     */
    public int getMinHeight() { return -64; }

    public int getMaxHeight() { return 320; }

    public Block getBlockAt(int x, int y, int z) { return new Block(this, x, y, z); }

    public Block getBlockAt(Location l) { return getBlockAt(l.getBlockX(), l.getBlockY(), l.getBlockZ()); }

    public Chunk getChunkAt(int x, int z) { return new Chunk(this, x, z); }

    /** All chunks stay loaded in the stand-in; this only keeps the flag. */
    public void setChunkForceLoaded(int x, int z, boolean forced) {
        if (forced) forceLoaded.add(key(x, 0, z));
        else forceLoaded.remove(key(x, 0, z));
    }

    public boolean isChunkForceLoaded(int x, int z) { return forceLoaded.contains(key(x, 0, z)); }

    /** The stored state at a cell, null for air. */
    public BlockData blockData(int x, int y, int z) { return blocks.get(key(x, y, z)); }

    public void blockData(int x, int y, int z, BlockData data) {
        if (data == null || data.getMaterial().isAir()) blocks.remove(key(x, y, z));
        else blocks.put(key(x, y, z), data.clone());
    }

    /** The live block map, for region files and chunk snapshots. */
    public Map<Long, BlockData> blockMap() { return blocks; }

    public List<Player> getPlayers() {
        List<Player> out = new ArrayList<>();
        for (Player p : server.getOnlinePlayers()) if (p.getWorld() == this) out.add(p);
        return out;
    }

    public List<Entity> getEntities() {
        List<Entity> out = new ArrayList<>(entities);
        out.addAll(getPlayers());
        return out;
    }

    public Collection<Entity> getNearbyEntities(Location at, double dx, double dy, double dz, Predicate<? super Entity> filter) {
        List<Entity> out = new ArrayList<>();
        for (Entity e : getEntities()) {
            Location l = e.getLocation();
            // Tests only the entity's position against the box; Bukkit tests whether the entity's
            // bounding box overlaps it, so a large entity whose edge reaches in is missed here.
            if (Math.abs(l.getX() - at.getX()) <= dx && Math.abs(l.getY() - at.getY()) <= dy
                    && Math.abs(l.getZ() - at.getZ()) <= dz && (filter == null || filter.test(e))) out.add(e);
        }
        return out;
    }

    /** Creates an entity of the given class, lets the function set it up, then adds it to the world. */
    public <T extends Entity> T spawn(Location at, Class<T> type, Consumer<? super T> setup) {
        T entity;
        try {
            // Needs a public constructor taking a Location, and fires no spawn event, so unlike
            // Bukkit nothing can cancel the spawn.
            entity = type.getConstructor(Location.class).newInstance(at.clone());
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot spawn " + type.getSimpleName(), e);
        }
        if (setup != null) setup.accept(entity);
        entities.add(entity);
        return entity;
    }

    public <T extends Entity> T spawn(Location at, Class<T> type) { return spawn(at, type, null); }

    public Item dropItem(Location at, ItemStack stack) { return dropItem(at, stack, null); }

    public Item dropItem(Location at, ItemStack stack, Consumer<? super Item> setup) {
        return spawn(at, Item.class, item -> {
            item.setItemStack(stack);
            if (setup != null) setup.accept(item);
        });
    }

    public void addEntity(Entity e) { entities.add(e); }

    public void removeEntity(Entity e) { entities.remove(e); }

    // No client hears sounds: this changes nothing.
    public void playSound(Location at, String sound, float volume, float pitch) {
    }

    /** A particle effect shown, with its data (e.g. the dust colour) or null. */
    public record Shown(Particle particle, Location at, Object data) {
    }

    /** The last particle effects shown in this world, oldest first, for `look`. */
    public synchronized List<Shown> shownParticles() { return List.copyOf(shown); }

    public void spawnParticle(Particle particle, Location at, int count, double dx, double dy, double dz) {
        spawnParticle(particle, at, count, dx, dy, dz, 0, null);
    }

    public void spawnParticle(Particle particle, Location at, int count, double dx, double dy, double dz, double speed) {
        spawnParticle(particle, at, count, dx, dy, dz, speed, null);
    }

    public synchronized <T> void spawnParticle(Particle particle, Location at, int count, double dx, double dy, double dz, double speed, T data) {
        // Count, offsets and speed are ignored and no player sees anything; only the last 256
        // calls are kept, for shownParticles.
        shown.addLast(new Shown(particle, at.clone(), data));
        if (shown.size() > 256) shown.removeFirst();
    }

    /**
     * Does nothing and returns nothing; Bukkit spawns an effect-only lightning strike and returns
     * it.
     */
    public void strikeLightningEffect(Location at) {
    }

    public WorldBorder getWorldBorder() { return border; }

    public Location getSpawnLocation() { return spawn.clone(); }

    public boolean setSpawnLocation(int x, int y, int z) {
        spawn = new Location(this, x, y, z);
        return true;
    }

    public <T> boolean setGameRule(GameRule<T> rule, T value) {
        rules.put(rule, value);
        return true;
    }

    @SuppressWarnings("unchecked")
    public <T> T getGameRuleValue(GameRule<T> rule) { return (T) rules.getOrDefault(rule, rule.defaultValue()); }

    public void setDifficulty(Difficulty d) { difficulty = d; }

    public Difficulty getDifficulty() { return difficulty; }

    public void setTime(long t) { time = t; }

    public long getTime() { return time; }

    public void setStorm(boolean on) {
        if (on == storm) return;
        WeatherChangeEvent e = new WeatherChangeEvent(this, on);
        server.getPluginManager().callEvent(e);
        if (!e.isCancelled()) storm = on;
    }

    /**
     * Fires no ThunderChangeEvent, unlike Bukkit, so listeners cannot cancel the change.
     */
    public void setThundering(boolean on) { thundering = on; }

    public void setKeepSpawnInMemory(boolean keep) { keepSpawnInMemory = keep; }

    /** Writes the block map to the region files of the world folder. */
    public void save() {
        try {
            Regions.save(this);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** One tick: time moves when the daylight cycle runs, and every entity ticks. */
    public void tick() {
        if (getGameRuleValue(GameRule.DO_DAYLIGHT_CYCLE)) time = (time + 1) % 24000;
        for (Entity e : getEntities()) if (e.isValid()) e.tick();
    }

    /** Drops the entities of a world that was unloaded. */
    public void unloaded() {
        for (Entity e : entities) e.remove();
        entities.clear();
    }

    @Override
    public String toString() { return "World{" + name + "}"; }
}
