package link.systemlukas.arenanet.game.command;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.function.Supplier;

import link.systemlukas.arenanet.game.config.GameSettings;
import link.systemlukas.arenanet.game.map.MapDefinition;
import link.systemlukas.arenanet.game.map.MapDraft;
import link.systemlukas.arenanet.game.map.MapYaml;
import link.systemlukas.arenanet.game.map.Pos;
import link.systemlukas.arenanet.game.mapgen.MapBuilder;
import link.systemlukas.arenanet.game.mapgen.MapBuilders;
import link.systemlukas.arenanet.game.mapgen.MapPreview;
import link.systemlukas.arenanet.game.mapgen.Painter;
import link.systemlukas.arenanet.game.text.Msg;
import link.systemlukas.arenanet.game.world.MapStore;
import link.systemlukas.arenanet.game.world.TemplateIO;
import link.systemlukas.arenanet.game.world.WorldManager;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * The admin orchestration for map authoring. It generates maps from builders, lets admins edit drafts
 * in build worlds, and saves them as templates into the configured output directory; the zipping and
 * file writing run on the IO executor and finish back on the main thread via the scheduler.
 */
public final class MapAdmin {

    private final JavaPlugin plugin;
    private final WorldManager worlds;
    private final MapWorkspace workspace;
    private final Supplier<GameSettings> settings;
    private final MapStore store;
    private final Msg msg;
    private final Executor io;
    private final Supplier<Location> hubSpawn;

    public MapAdmin(JavaPlugin plugin, WorldManager worlds, MapWorkspace workspace,
                    Supplier<GameSettings> settings, MapStore store, Msg msg, Executor io,
                    Supplier<Location> hubSpawn) {
        this.plugin = plugin;
        this.worlds = worlds;
        this.workspace = workspace;
        this.settings = settings;
        this.store = store;
        this.msg = msg;
        this.io = io;
        this.hubSpawn = hubSpawn;
    }

    /** The directory maps are saved into; a relative setting is resolved against the plugin data folder. */
    public Path outputDirectory() {
        // The setting is read on every call, so a changed directory applies to the next save
        // without rebuilding this object. A relative value such as "maps" becomes "<data
        // folder>/maps", and an absolute one is used as is.
        Path p = Path.of(settings.get().mapsOutputDirectory());
        return p.isAbsolute() ? p : plugin.getDataFolder().toPath().resolve(p);
    }

    /** Lists the published maps and the available builders. */
    public void list(CommandSender to) {
        msg.send(to, "admin.map-list-header");
        for (var t : store.all()) {
            var d = t.definition();
            to.sendMessage(msg.plain("admin.map-list-line", Msg.text("name", d.name()),
                    Msg.text("display", d.displayName()), Msg.num("teams", d.teams().size()),
                    Msg.text("modes", String.join(", ", d.modes()))));
        }
        for (MapBuilder b : MapBuilders.all()) {
            to.sendMessage(msg.plain("admin.map-builder-line", Msg.text("name", b.name()),
                    Msg.text("summary", b.summary())));
        }
    }

    /** Builds a fresh draft in a scratch world and teleports the admin in. */
    public void generate(CommandSender admin, String name) {
        MapBuilder builder = MapBuilders.byName(name).orElse(null);
        if (builder == null) {
            msg.send(admin, "admin.map-unknown", Msg.text("name", name));
            return;
        }
        String worldName = MapWorkspace.worldName(builder.name());
        // Any earlier copy of this scratch world is unloaded before its folder is deleted. Players
        // are sent to the hub first because Bukkit refuses to unload a world that still has
        // players. Unloading with save=false throws away its unsaved edits.
        World old = Bukkit.getWorld(worldName);
        if (old != null) {
            old.getPlayers().forEach(p -> p.teleport(hubSpawn.get()));
            Bukkit.unloadWorld(old, false);
        }
        try {
            TemplateIO.deleteTree(Bukkit.getWorldContainer().toPath().resolve(worldName)); // fresh canvas
        } catch (IOException e) {
            msg.send(admin, "admin.map-failed", Msg.text("reason", e.getMessage()));
            return;
        }
        // The reported time covers world creation plus the builder's painting, not the folder
        // deletion.
        long t0 = System.currentTimeMillis();
        World world = worlds.createBuildWorld(worldName);
        Painter painter = new Painter(world);
        MapDraft draft = builder.build(painter);
        // The draft is stored under the builder's own name, which matches the world name above, so
        // later lookups must use that name rather than the typed one.
        workspace.put(builder.name(), draft);

        // A draft that does not yet compile has no spectator point, so the admin lands at 0,100,0
        // instead.
        var spec = draft.toDefinition().ok() ? draft.toDefinition().map().spectator() : Pos.of(0, 100, 0);
        if (admin instanceof Player p) {
            p.teleport(new Location(world, spec.x(), spec.y(), spec.z(), spec.yaw(), spec.pitch()));
            p.setAllowFlight(true);
            p.setFlying(true);
        }
        msg.send(admin, "admin.map-generated", Msg.text("name", builder.name()),
                Msg.num("blocks", painter.changed()), Msg.num("ms", System.currentTimeMillis() - t0));
    }

    /** Opens (or reopens) a map's build world and steps into it. */
    public void tp(Player admin, String name) {
        String worldName = MapWorkspace.worldName(name);
        World world = Bukkit.getWorld(worldName);
        if (world == null) {
            // A map with no world folder on disk is reported rather than given a new empty build
            // world.
            if (!WorldManager.exists(worldName)) {
                msg.send(admin, "admin.map-no-world", Msg.text("name", name));
                return;
            }
            world = worlds.createBuildWorld(worldName);
        }
        // Reopening a published map: seed a draft from it so the wand edits the real thing.
        if (workspace.get(name).isEmpty()) {
            store.get(name).ifPresent(t -> workspace.put(name, MapDraft.from(t.definition())));
        }
        // The 0.5 offsets centre the admin on the block.
        admin.teleport(new Location(world, 0.5, 100, 0.5));
        admin.setAllowFlight(true);
    }

    /** The draft for a map, seeded from the published map if there is one, otherwise empty. */
    public MapDraft draftFor(String name) {
        // After this call a draft for the name always sits in the workspace, even when nothing was
        // published.
        return workspace.get(name).orElseGet(() -> {
            var d = store.get(name).map(t -> MapDraft.from(t.definition())).orElseGet(() -> new MapDraft(name));
            workspace.put(name, d);
            return d;
        });
    }

    /** Compiles, previews and unloads the map, then writes the template off the main thread. */
    public void save(CommandSender sender, String name) {
        MapDraft draft = workspace.get(name).orElse(null);
        World world = Bukkit.getWorld(MapWorkspace.worldName(name));
        if (draft == null || world == null) {
            msg.send(sender, "admin.map-no-world", Msg.text("name", name));
            return;
        }
        var parsed = draft.toDefinition();
        if (!parsed.ok()) {
            msg.send(sender, "admin.map-invalid");
            parsed.errors().forEach(e -> sender.sendMessage(Msg.parse("<#ef5350>- " + e)));
            return;
        }
        // Each map gets its own subfolder, which holds the preview, world.zip and arena.yml.
        Path dir = outputDirectory().resolve(name);
        try {
            Files.createDirectories(dir);
            // The preview must come before the unload below, because rendering reads the loaded
            // world.
            MapPreview.render(world, parsed.map(), dir); // preview while the world is still loaded
        } catch (IOException e) {
            msg.send(sender, "admin.map-failed", Msg.text("reason", e.getMessage()));
            return;
        }
        // Players are moved out first because a world with players in it cannot be unloaded.
        world.getPlayers().forEach(p -> p.teleport(hubSpawn.get()));
        world.save();
        // The folder path is taken before the unload, while the world object is still live.
        Path worldDir = world.getWorldFolder().toPath();
        // Zipping only starts after a successful unload, so no region file is still being written
        // while it is read. On failure nothing is written.
        if (!Bukkit.unloadWorld(world, true)) { // now nothing holds the region files
            msg.send(sender, "admin.map-failed", Msg.text("reason", "world could not be unloaded"));
            return;
        }

        // The zip and YAML writes run on the IO executor so the main thread does not block on disk
        // work. The store and chat are only touched from the scheduler task.
        CompletableFuture.runAsync(() -> {
            try {
                int files = TemplateIO.zipRegions(worldDir, dir.resolve("world.zip"));
                writeArenaYml(dir.resolve("arena.yml"), parsed.map());
                // Integer division rounds down, so 1536 bytes is reported as 1 kb.
                long bytes = Files.size(dir.resolve("world.zip"));
                // Back on the main thread: reload the store so the saved map shows up.
                Bukkit.getScheduler().runTask(plugin, () -> {
                    store.reload();
                    msg.send(sender, "admin.map-saved", Msg.text("name", name),
                            Msg.num("files", files), Msg.num("kb", bytes / 1024),
                            Msg.text("dir", dir.toString()));
                });
            } catch (IOException e) {
                // Failures are also reported from the main thread.
                Bukkit.getScheduler().runTask(plugin,
                        () -> msg.send(sender, "admin.map-failed", Msg.text("reason", e.getMessage())));
            }
        }, io);
    }

    /** Writes {@code arena.yml} for the given definition. */
    static void writeArenaYml(Path file, MapDefinition def) throws IOException {
        // Files.writeString replaces any existing arena.yml and writes it as UTF-8.
        Files.writeString(file, MapYaml.write(def));
    }

    /** Regenerates the preview images without saving. */
    public void preview(CommandSender sender, String name) {
        MapDraft draft = workspace.get(name).orElse(null);
        World world = Bukkit.getWorld(MapWorkspace.worldName(name));
        // An uncompiled draft gets the same message as a missing world. Unlike save, the world
        // stays loaded.
        if (draft == null || world == null || !draft.toDefinition().ok()) {
            msg.send(sender, "admin.map-no-world", Msg.text("name", name));
            return;
        }
        try {
            Path dir = outputDirectory().resolve(name);
            MapPreview.render(world, draft.toDefinition().map(), dir);
            msg.send(sender, "admin.map-preview", Msg.text("file", dir.toString()));
        } catch (IOException e) {
            msg.send(sender, "admin.map-failed", Msg.text("reason", e.getMessage()));
        }
    }
}
