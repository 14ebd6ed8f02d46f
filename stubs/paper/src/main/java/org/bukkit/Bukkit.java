// Stand-in: static access to the in-memory server of the Paper stand-in.
package org.bukkit;

import java.io.File;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scoreboard.ScoreboardManager;

public final class Bukkit {
    private static Server server;

    private Bukkit() {
    }

    public static Server getServer() { return server; }

    /**
     * Any earlier server is replaced without complaint, whereas Bukkit's own setServer throws once
     * a server has been set.
     */
    public static void setServer(Server s) { server = s; }

    public static Collection<? extends Player> getOnlinePlayers() { return server.getOnlinePlayers(); }

    public static Player getPlayer(UUID id) { return server.getPlayer(id); }

    public static OfflinePlayer getOfflinePlayer(UUID id) { return server.getOfflinePlayer(id); }

    public static com.destroystokyo.paper.profile.PlayerProfile createProfile(UUID id, String name) {
        return new com.destroystokyo.paper.profile.PlayerProfile(id, name);
    }

    /** A block state from text such as "minecraft:lantern[hanging=true]". */
    public static org.bukkit.block.data.BlockData createBlockData(String text) {
        return link.systemlukas.arenanet.stub.paper.StateData.parse(text);
    }

    public static int getMaxPlayers() { return server.getMaxPlayers(); }

    public static int getPort() { return server.getPort(); }

    public static double[] getTPS() { return server.getTPS(); }

    public static double getAverageTickTime() { return server.getAverageTickTime(); }

    public static void shutdown() { server.shutdown(); }

    public static BukkitScheduler getScheduler() { return server.getScheduler(); }

    public static PluginManager getPluginManager() { return server.getPluginManager(); }

    public static ScoreboardManager getScoreboardManager() { return server.getScoreboardManager(); }

    public static List<World> getWorlds() { return server.getWorlds(); }

    public static World getWorld(String name) { return server.getWorld(name); }

    public static File getWorldContainer() { return server.getWorldContainer(); }

    public static World createWorld(WorldCreator creator) { return server.createWorld(creator); }

    public static boolean unloadWorld(World world, boolean save) { return server.unloadWorld(world, save); }

    public static Inventory createInventory(InventoryHolder holder, int size) {
        return server.createInventory(holder, size, Component.text("Chest"));
    }

    public static Inventory createInventory(InventoryHolder holder, int size, Component title) {
        return server.createInventory(holder, size, title);
    }
}
