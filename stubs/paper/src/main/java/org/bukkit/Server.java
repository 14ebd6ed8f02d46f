// Stand-in: the in-memory server state behind Bukkit (players, worlds, plugins, scheduler, ticks).
package org.bukkit;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Logger;

import net.kyori.adventure.text.Component;

import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scoreboard.ScoreboardManager;

import link.systemlukas.arenanet.stub.paper.Regions;

public class Server {
    private final Logger logger = Logger.getLogger("Server");
    private final File container;
    private final int port;
    private final int maxPlayers;
    private final PluginManager plugins = new PluginManager(this);
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final ScoreboardManager scoreboards = new ScoreboardManager();
    private final ConsoleCommandSender console = new ConsoleCommandSender();
    private final List<World> worlds = new CopyOnWriteArrayList<>();
    private final List<Player> players = new CopyOnWriteArrayList<>();
    private final java.util.Map<UUID, String> seen = new java.util.concurrent.ConcurrentHashMap<>();
    private final java.util.Set<UUID> ops = java.util.concurrent.ConcurrentHashMap.newKeySet();
    private final long[] tickNanos = new long[100];
    private volatile boolean running = true;
    private long currentTick;

    public Server(File container, int port, int maxPlayers) {
        this.container = container;
        this.port = port;
        this.maxPlayers = maxPlayers;
    }

    public Logger getLogger() { return logger; }

    public File getWorldContainer() { return container; }

    public int getPort() { return port; }

    public int getMaxPlayers() { return maxPlayers; }

    public PluginManager getPluginManager() { return plugins; }

    public BukkitScheduler getScheduler() { return scheduler; }

    public ScoreboardManager getScoreboardManager() { return scoreboards; }

    public ConsoleCommandSender getConsoleSender() { return console; }

    public Collection<? extends Player> getOnlinePlayers() { return List.copyOf(players); }

    public Player getPlayer(UUID id) {
        for (Player p : players) if (p.getUniqueId().equals(id)) return p;
        return null;
    }

    /** The online player, else the name last seen with that id (null if never seen). */
    public OfflinePlayer getOfflinePlayer(UUID id) {
        Player online = getPlayer(id);
        if (online != null) return online;
        String name = seen.get(id);
        return new OfflinePlayer() {
            @Override
            public String getName() { return name; }
        };
    }

    public Player getPlayerExact(String name) {
        for (Player p : players) if (p.getName().equalsIgnoreCase(name)) return p;
        return null;
    }

    public List<World> getWorlds() { return List.copyOf(worlds); }

    public World getWorld(String name) {
        for (World w : worlds) if (w.getName().equals(name)) return w;
        return null;
    }

    /** Loads the world from its folder (creating the folder), or returns it when it is loaded. */
    public World createWorld(WorldCreator creator) {
        World loaded = getWorld(creator.name());
        if (loaded != null) return loaded;
        File dir = new File(container, creator.name());
        dir.mkdirs();
        World world = new World(this, creator.name(), dir, creator.generator());
        try {
            Regions.load(world);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        worlds.add(world);
        logger.info("Loaded world " + world.getName());
        return world;
    }

    public boolean unloadWorld(World world, boolean save) {
        if (!worlds.contains(world) || worlds.get(0) == world || !world.getPlayers().isEmpty()) return false;
        if (save) world.save();
        world.unloaded();
        worlds.remove(world);
        return true;
    }

    public Inventory createInventory(InventoryHolder holder, int size, Component title) {
        return new Inventory(InventoryType.CHEST, size, holder, title);
    }

    // --- the stand-in's own running of the server ---------------------------------------------

    public boolean isRunning() { return running; }

    public void shutdown() { running = false; }

    public long currentTick() { return currentTick; }

    public void addPlayer(Player p) {
        players.add(p);
        seen.put(p.getUniqueId(), p.getName());
    }

    public void removePlayer(Player p) { players.remove(p); }

    /** The ids of the ops, online or not: they last across quits, as on a server. */
    public java.util.Set<UUID> ops() { return ops; }

    public void broadcast(Component message) {
        for (Player p : players) p.sendMessage(message);
        console.sendMessage(message);
    }

    /** One server tick: scheduled tasks, then every world's entities. */
    public void tick() {
        long start = System.nanoTime();
        currentTick++;
        scheduler.heartbeat(currentTick);
        for (World w : worlds) w.tick();
        tickNanos[(int) (currentTick % tickNanos.length)] = System.nanoTime() - start;
    }

    public double getAverageTickTime() {
        long sum = 0;
        int n = (int) Math.min(currentTick, tickNanos.length);
        for (int i = 0; i < n; i++) sum += tickNanos[i];
        return n == 0 ? 0 : sum / (n * 1_000_000.0);
    }

    public double[] getTPS() {
        // All three entries hold the same value, capped at 20 and derived from the average tick
        // time alone, where Paper reports separate 1, 5 and 15 minute averages.
        double tps = Math.min(20.0, 1000.0 / Math.max(50.0, getAverageTickTime()));
        return new double[] {tps, tps, tps};
    }

    /** Runs a command line ("cs status") for a sender; false when no command has that name. */
    public boolean dispatchCommand(CommandSender sender, String line) {
        String[] parts = line.trim().split("\\s+");
        PluginCommand command = plugins.command(parts[0]);
        if (command == null) return false;
        String[] args = new String[parts.length - 1];
        System.arraycopy(parts, 1, args, 0, args.length);
        command.execute(sender, parts[0], args);
        return true;
    }
}
