package link.systemlukas.arenanet.game.world;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.Executor;

import link.systemlukas.arenanet.game.map.MapDefinition;

import org.bukkit.Bukkit;
import org.bukkit.Difficulty;
import org.bukkit.GameRule;
import org.bukkit.World;
import org.bukkit.WorldCreator;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Creates and destroys match worlds. Bukkit world mutation is confined to the main thread; disk
 * I/O is confined to the I/O executor.
 */
public final class WorldManager {

    private final JavaPlugin plugin;
    private final Executor io;
    private final Executor main;

    public WorldManager(final JavaPlugin plugin, final Executor io) {
        this.plugin = plugin;
        this.io = io;
        // Continuations run on a later server tick on the main thread, never inline on the
        // caller's thread.
        this.main = r -> Bukkit.getScheduler().runTask(plugin, r);
    }

    /** The world name of a match. */
    public static String worldName(final String matchId) {
        // Every non-alphanumeric character is stripped, so "Match_42-A" becomes "match-match42a".
        // Distinct ids such as "a-b" and "ab" give the same name.
        return "match-" + matchId.replaceAll("[^A-Za-z0-9]", "").toLowerCase();
    }

    /**
     * Extracts the template and loads it as a match world.
     * An existing directory under the same name is deleted first.
     */
    public CompletableFuture<World> create(final MapStore.Template template, final String matchId) {
        final String name = worldName(matchId);
        final Path dir = Bukkit.getWorldContainer().toPath().resolve(name);
        return CompletableFuture.supplyAsync(() -> {
                    try {
                        // Deleting first keeps leftover files of an earlier world with this name
                        // from mixing into the new one.
                        TemplateIO.deleteTree(dir);
                        TemplateIO.unzip(template.zip(), dir);
                        return dir;
                    } catch (IOException e) {
                        // Wrapping makes the returned future fail with the IOException as its
                        // cause.
                        throw new CompletionException(e);
                    }
                }, io)
                .thenApplyAsync(d -> load(name, template.definition()), main);
    }

    private World load(final String name, final MapDefinition def) {
        final World world = new WorldCreator(name)
                .generator(new VoidGenerator())
                .generateStructures(false)
                .createWorld();
        // createWorld can return null instead of throwing.
        if (world == null) {
            throw new IllegalStateException("Bukkit could not load world " + name);
        }
        applyRules(world, def.timeOfDay());
        return world;
    }

    /**
     * Loads a builder world: the same generator and the same rules as a match world, with time
     * frozen at noon.
     */
    public World createBuildWorld(final String name) {
        final World world = new WorldCreator(name)
                .generator(new VoidGenerator())
                .generateStructures(false)
                .createWorld();
        if (world == null) {
            throw new IllegalStateException("Bukkit could not load world " + name);
        }
        // 6000 ticks is noon; the disabled daylight cycle keeps it there.
        applyRules(world, 6000);
        return world;
    }

    private static void applyRules(final World world, final int time) {
        // Every world gets the same rules.
        world.setDifficulty(Difficulty.NORMAL);
        world.setGameRule(GameRule.DO_MOB_SPAWNING, false);
        world.setGameRule(GameRule.DO_DAYLIGHT_CYCLE, false);
        world.setGameRule(GameRule.DO_WEATHER_CYCLE, false);
        world.setGameRule(GameRule.DO_FIRE_TICK, false);
        world.setGameRule(GameRule.MOB_GRIEFING, false);
        // Zero stops random block updates such as crop growth and leaf decay.
        world.setGameRule(GameRule.RANDOM_TICK_SPEED, 0);
        world.setGameRule(GameRule.ANNOUNCE_ADVANCEMENTS, false);
        world.setGameRule(GameRule.DO_IMMEDIATE_RESPAWN, true);
        world.setGameRule(GameRule.SHOW_DEATH_MESSAGES, false);
        world.setGameRule(GameRule.DO_PATROL_SPAWNING, false);
        world.setGameRule(GameRule.DO_TRADER_SPAWNING, false);
        world.setGameRule(GameRule.DO_INSOMNIA, false);
        world.setTime(time);
        world.setStorm(false);
        world.setThundering(false);
        // Spawn chunks are not held loaded once the world has no players.
        world.setKeepSpawnInMemory(false);
    }

    /**
     * Unloads a world that has no players left, then deletes its directory on the I/O executor.
     * Fails if players remain or Bukkit refuses the unload.
     */
    public CompletableFuture<Void> destroy(final World world) {
        final String name = world.getName();
        final Path dir = world.getWorldFolder().toPath();
        // Checked before unloading, because Bukkit will not unload a world that still has players.
        if (!world.getPlayers().isEmpty()) {
            return CompletableFuture.failedFuture(
                    new IllegalStateException("world " + name + " still has players"));
        }
        // false discards unsaved changes; the folder is deleted next anyway.
        if (!Bukkit.unloadWorld(world, false)) {
            return CompletableFuture.failedFuture(
                    new IllegalStateException("Bukkit refused to unload world " + name));
        }
        plugin.getLogger().fine("Unloaded world " + name);
        // Deletion starts only after a successful unload, and runs off the main thread.
        return CompletableFuture.runAsync(() -> {
            try {
                TemplateIO.deleteTree(dir);
            } catch (IOException e) {
                throw new CompletionException(e);
            }
        }, io);
    }

    /** Does a world directory with this name already exist? */
    public static boolean exists(final String worldName) {
        // Checks only that the directory exists, not whether the world is loaded.
        return Files.exists(Bukkit.getWorldContainer().toPath().resolve(worldName));
    }
}
