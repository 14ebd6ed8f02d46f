/*
 * Starts the arena game server: it loads settings and shop data, joins the network, builds the
 * hub, map store and arena controller, then hooks listeners and the cs command to that controller.
 * The steps in onEnable run in a set order because the controller needs the network, bus, metrics
 * and world manager first, and the listeners and command need the controller. loadDeps builds the
 * dependencies with an empty kill hook, and onEnable and reloadAll rebuild them with
 * metrics::kill. onDisable stops the controller, then the bus, the network and the I/O pool.
 */
package link.systemlukas.arenanet.game;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import link.systemlukas.arenanet.common.Env;
import link.systemlukas.arenanet.game.arena.ArenaController;
import link.systemlukas.arenanet.game.arena.AsyncBus;
import link.systemlukas.arenanet.game.arena.GameMetrics;
import link.systemlukas.arenanet.game.command.CsCommand;
import link.systemlukas.arenanet.game.command.MapAdmin;
import link.systemlukas.arenanet.game.command.MapWorkspace;
import link.systemlukas.arenanet.game.command.SetupWand;
import link.systemlukas.arenanet.game.config.GameSettings;
import link.systemlukas.arenanet.game.economy.ShopCatalog;
import link.systemlukas.arenanet.game.economy.UpgradeCatalog;
import link.systemlukas.arenanet.game.hub.Hub;
import link.systemlukas.arenanet.game.item.Items;
import link.systemlukas.arenanet.game.listener.BuildListener;
import link.systemlukas.arenanet.game.listener.ChatListener;
import link.systemlukas.arenanet.game.listener.CombatListener;
import link.systemlukas.arenanet.game.listener.ConnectionListener;
import link.systemlukas.arenanet.game.listener.InteractListener;
import link.systemlukas.arenanet.game.listener.InventoryListener;
import link.systemlukas.arenanet.game.listener.WorldProtectionListener;
import link.systemlukas.arenanet.game.match.Deps;
import link.systemlukas.arenanet.game.text.Msg;
import link.systemlukas.arenanet.game.world.MapStore;
import link.systemlukas.arenanet.game.world.WorldManager;
import link.systemlukas.arenanet.game.world.YamlMaps;
import link.systemlukas.arenanet.paper.NetworkContext;
import link.systemlukas.arenanet.protocol.ServerRole;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Wires the game.
 */
public final class CoreSiegePlugin extends JavaPlugin {

    private NetworkContext network;
    private AsyncBus bus;
    private ArenaController arena;
    /**
     * Two daemon threads named coresiege-io, shared by WorldManager and MapAdmin; being daemons,
     * they do not keep the JVM running on their own.
     */
    private ExecutorService io;
    private Msg msg;
    private Items items;
    private GameMetrics metrics;
    private Env env;
    private Hub hub;

    @Override
    public void onEnable() {
        env = Env.system();
        // Neither call overwrites files already in the data folder, so edited config.yml and
        // shop.yml survive restarts; loadDeps then reads both from disk.
        saveDefaultConfig();
        saveResource("shop.yml", false);
        msg = new Msg(this);
        items = new Items(this);
        // msg and items must exist before this call because the Deps it returns captures them.
        Deps deps = loadDeps();

        // If joining fails, the plugin disables itself and returns early, which leaves bus, io and
        // arena null; onDisable checks for that. The metrics port falls back to 9100 when the
        // variable is unset.
        try {
            network = new NetworkContext(this, ServerRole.ARENA, env);
            network.start(env.getInt("ARENANET_METRICS_PORT", 9100));
        } catch (IOException | IllegalStateException e) {
            getLogger().severe("Cannot join the network: " + e.getMessage());
            getServer().getPluginManager().disablePlugin(this);
            return;
        }

        bus = new AsyncBus(network.bus());
        metrics = new GameMetrics(network.metrics(), this);
        io = Executors.newFixedThreadPool(2, r -> {
            Thread t = new Thread(r, "coresiege-io");
            t.setDaemon(true);
            return t;
        });

        WorldManager worlds = new WorldManager(this, io);
        // The hub is built in the first world the server lists.
        hub = new Hub(Bukkit.getWorlds().get(0), msg, items);
        hub.build();
        MapStore store = new MapStore(getLogger(), mapRoots(deps.settings()));
        getLogger().info("Maps: " + store.all().stream().map(t -> t.definition().name()).toList());

        // Rebuild the dependencies with the live kill counter now that metrics exist.
        deps = new Deps(this, deps.settings(), msg, items, deps.shop(), deps.upgrades(),
                System::currentTimeMillis, metrics::kill);
        arena = new ArenaController(this, deps, network, bus, store, worlds, hub, metrics);

        MapWorkspace workspace = new MapWorkspace();
        SetupWand wand = new SetupWand(items, msg, workspace);
        // Settings are read through the controller on each use, so MapAdmin sees the Deps that
        // reloadAll swaps in.
        MapAdmin mapAdmin = new MapAdmin(this, worlds, workspace, () -> arena.deps().settings(),
                store, msg, io, hub::spawn);

        PluginManager pm = getServer().getPluginManager();
        pm.registerEvents(new ConnectionListener(arena), this);
        pm.registerEvents(new WorldProtectionListener(arena), this);
        pm.registerEvents(new BuildListener(arena), this);
        pm.registerEvents(new CombatListener(arena), this);
        pm.registerEvents(new InteractListener(arena, items, wand), this);
        pm.registerEvents(new InventoryListener(arena, items), this);
        pm.registerEvents(new ChatListener(arena), this);

        // Test mode is read once here; a later reload does not change what the command was built
        // with.
        CsCommand cs = new CsCommand(this, arena, mapAdmin, wand, metrics, msg,
                deps.settings().testMode());
        PluginCommand command = getCommand("cs");
        if (command != null) {
            command.setExecutor(cs);
            command.setTabCompleter(cs);
        }
        if (deps.settings().testMode()) {
            getLogger().warning("TEST MODE is on: /cs assault and /cs gc are available. "
                    + "Do not use this in production.");
        }

        // The controller is started before online players are replayed through onJoin.
        arena.start();
        // Players already online (for example after a reload) are handled as if they just joined.
        for (Player player : Bukkit.getOnlinePlayers()) {
            arena.onJoin(player);
        }
    }

    /** The configured maps directory, then the output directory resolved against the data folder. */
    private List<Path> mapRoots(GameSettings settings) {
        List<Path> roots = new ArrayList<>();
        roots.add(Path.of(settings.mapsDirectory()));
        Path out = Path.of(settings.mapsOutputDirectory());
        // A relative output directory such as maps-out resolves to <data folder>/maps-out; an
        // absolute path is kept as given.
        roots.add(out.isAbsolute() ? out : getDataFolder().toPath().resolve(out));
        return roots;
    }

    private Deps loadDeps() {
        // Re-reading config.yml from disk is what lets reloadAll pick up edits.
        reloadConfig();
        GameSettings settings = GameSettings.load(YamlMaps.flat(getConfig()), env);
        YamlConfiguration shopFile = YamlConfiguration.loadConfiguration(new File(getDataFolder(), "shop.yml"));
        // Without an upgrades section the built-in upgrade defaults apply; the items list is
        // parsed in either case.
        UpgradeCatalog upgrades = shopFile.isConfigurationSection("upgrades")
                ? UpgradeCatalog.parse(YamlMaps.nested(shopFile.getConfigurationSection("upgrades")))
                : UpgradeCatalog.defaults();
        ShopCatalog shop = ShopCatalog.parse(shopFile.getList("items"));
        // Problems from settings, upgrades and shop are only logged as warnings, so bad entries
        // never stop startup.
        List<String> problems = new ArrayList<>(settings.problems());
        problems.addAll(upgrades.problems());
        problems.addAll(shop.problems());
        for (String p : problems) {
            getLogger().warning("Configuration: " + p);
        }
        if (shop.entries().isEmpty()) {
            getLogger().warning("shop.yml defines no usable items; the shop will be empty");
        }
        // The kill hook is a no-op here; callers swap in the metrics counter.
        return new Deps(this, settings, msg, items, shop, upgrades, System::currentTimeMillis, () -> {
        });
    }

    /** Re-reads messages, settings, upgrades, shop and maps. */
    public void reloadAll(CommandSender sender) {
        // reloadAll relies on onEnable having finished, since it uses arena and metrics; msg and
        // items keep their instances and only Deps is replaced.
        msg.reload();
        Deps loaded = loadDeps();
        arena.deps(new Deps(this, loaded.settings(), msg, items, loaded.shop(), loaded.upgrades(),
                System::currentTimeMillis, metrics::kill));
        // Maps are reloaded after the new Deps is in place, and the reply counts come from the
        // fresh map list and shop.
        arena.maps().reload();
        msg.send(sender, "admin.reloaded",
                Msg.num("maps", arena.maps().all().size()), Msg.num("items", loaded.shop().entries().size()));
    }

    @Override
    public void onDisable() {
        // Each field may be null when onEnable returned early, so each shutdown step is guarded.
        if (arena != null) {
            arena.stop();
        }
        if (bus != null) {
            bus.close();
        }
        if (network != null) {
            network.close();
        }
        if (io != null) {
            io.shutdownNow();
        }
    }
}
