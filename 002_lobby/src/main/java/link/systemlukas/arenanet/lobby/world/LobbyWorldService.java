package link.systemlukas.arenanet.lobby.world;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import link.systemlukas.arenanet.lobby.config.LobbyConfig;
import link.systemlukas.arenanet.lobby.config.Settings;

import org.bukkit.Bukkit;
import org.bukkit.Difficulty;
import org.bukkit.GameRule;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.plugin.Plugin;

/**
 * Builds the lobby world and keeps its rules in force. Building is a set of scheduled,
 * time-budgeted ticks; it is gated by a version marker inside the world folder so a restart with an
 * unchanged lobby does no work.
 */
public final class LobbyWorldService {

    /** Stamped into the marker file; bump to force a rebuild after a layout change. */
    public static final int BLUEPRINT_VERSION = 2;
    /**
     * The marker lives inside the world folder, so a deleted or replaced world also loses it and
     * gets rebuilt.
     */
    private static final String MARKER = "arenanet-lobby.version";

    private final Plugin plugin;
    private final Settings settings;
    private final LobbyBlueprint blueprint;
    private final LobbyBuilder builder;

    public LobbyWorldService(Plugin plugin, Settings settings, LobbyBlueprint blueprint) {
        this.plugin = plugin;
        this.settings = settings;
        this.blueprint = blueprint;
        this.builder = new LobbyBuilder(plugin);
    }

    public LobbyBlueprint blueprint() {
        return blueprint;
    }

    /** The lobby world (the configured name, else the primary world). */
    public World world() {
        World w = Bukkit.getWorld(settings.config().world().name());
        // If the configured world is not loaded, the first loaded world is used instead.
        return w != null ? w : Bukkit.getWorlds().get(0);
    }

    /** The arrival location: on top of the blueprint's spawn block, facing the spawn yaw. */
    public Location spawn() {
        Vec3i s = blueprint.spawnBlock();
        return new Location(world(), s.x() + 0.5, s.y() + 1, s.z() + 0.5, blueprint.spawnYaw(), 0);
    }

    private Path markerFile(World w) {
        return w.getWorldFolder().toPath().resolve(MARKER);
    }

    /**
     * True when the on-disk marker stamps the current {@link #BLUEPRINT_VERSION} and the core block
     * is present in the world.
     */
    public boolean isBuilt(World w) {
        try {
            Path m = markerFile(w);
            if (Files.exists(m)) {
                // trim() removes the trailing newline that rebuild() writes.
                String v = Files.readString(m, StandardCharsets.UTF_8).trim();
                if (v.equals(String.valueOf(BLUEPRINT_VERSION))) {
                    // The marker alone is not enough: the world itself must still contain the build.
                    Vec3i core = blueprint.core();
                    // Glowstone at the core is treated as proof that the build is present.
                    return w.getBlockAt(core.x(), core.y(), core.z()).getType() == Material.GLOWSTONE;
                }
            }
        } catch (IOException ignored) { /* fall through to a fresh build on any read issue */ }
        // A missing marker, a different version or a read error all count as not built.
        return false;
    }

    /**
     * Builds the lobby if it is not already built (or a rebuild is forced).
     * The returned future completes once the build is done (or immediately when nothing is needed).
     */
    public CompletableFuture<Void> ensureBuilt(boolean force) {
        World w = world();
        LobbyConfig.World cfg = settings.config().world();
        // force skips every check. Otherwise a build runs only when the world is not built and
        // buildOnStart or forceRebuild is set.
        boolean needsBuild = force || (!isBuilt(w) && (cfg.buildOnStart() || cfg.forceRebuild()));
        return needsBuild ? rebuild() : CompletableFuture.completedFuture(null);
    }

    /**
     * Paints the blueprint into the world (chunked, budgeted), then on success saves the world and
     * stamps the marker.
     */
    public CompletableFuture<Void> rebuild() {
        World w = world();
        BlockBuffer buffer = new BlockBuffer();
        blueprint.paint(buffer);
        // Refuse to build with a server that does not know every block this build uses.
        List<String> bad = LobbyBuilder.invalidBlocks(buffer.entries().values());
        if (!bad.isEmpty()) {
            return CompletableFuture.failedFuture(new IllegalStateException(
                    "This server version does not know the blocks " + bad));
        }
        plugin.getLogger().info("Building the lobby (" + buffer.size() + " blocks)...");
        // The save and the marker happen only after every block is placed. A failed placement
        // leaves no marker, so the next start tries again.
        return builder.place(w, buffer).thenAccept(count -> {
            w.save();
            try {
                Files.writeString(markerFile(w), BLUEPRINT_VERSION + "\n", StandardCharsets.UTF_8);
            } catch (IOException e) {
                // A marker write failure is only logged. The future still succeeds, and the next
                // start will rebuild.
                plugin.getLogger().warning("Lobby built, but the marker file could not be written: " + e.getMessage());
            }
        });
    }

    /** Applies the venue rules: fixed time, no mobs, spawn anchored, force-loaded spawn chunks. */
    public void applyRules() {
        World w = world();
        LobbyConfig.World cfg = settings.config().world();
        w.setTime(cfg.time());
        w.setStorm(false);
        w.setThundering(false);
        w.setDifficulty(Difficulty.PEACEFUL);
        w.setGameRule(GameRule.DO_DAYLIGHT_CYCLE, false);
        w.setGameRule(GameRule.DO_WEATHER_CYCLE, false);
        w.setGameRule(GameRule.DO_MOB_SPAWNING, false);
        w.setGameRule(GameRule.DO_FIRE_TICK, false);
        w.setGameRule(GameRule.MOB_GRIEFING, false);
        w.setGameRule(GameRule.ANNOUNCE_ADVANCEMENTS, false);
        w.setGameRule(GameRule.DO_IMMEDIATE_RESPAWN, true);
        w.setGameRule(GameRule.KEEP_INVENTORY, true);
        w.setGameRule(GameRule.RANDOM_TICK_SPEED, 0);
        w.setGameRule(GameRule.SPAWN_RADIUS, 0);
        w.setGameRule(GameRule.DO_TRADER_SPAWNING, false);
        w.setGameRule(GameRule.DO_PATROL_SPAWNING, false);
        w.setGameRule(GameRule.DO_INSOMNIA, false);

        // Respawns/default spawn anchored on the spawn block.
        Vec3i s = blueprint.spawnBlock();
        // Using y + 1 puts players on top of the spawn block, not inside it.
        w.setSpawnLocation(s.x(), s.y() + 1, s.z());

        // Force-load the 6x6 chunks around the world origin.
        for (int cx = -3; cx <= 2; cx++) {
            for (int cz = -3; cz <= 2; cz++) w.setChunkForceLoaded(cx, cz, true);
        }
    }
}
