/*
 * Resets each joining player to a fixed lobby state and clears their per-player state in the lobby
 * services when they leave. onJoin adds the player to the shared online set and runs prepare,
 * which teleports, restores health and food, strips effects and asks the hotbar, sidebar,
 * leaderboard, parkour and network poller to act for that player. onQuit removes the player from
 * the same set and calls a forget or remove method on each service. onRespawn sends each respawn
 * to the spawn supplier's location.
 */
package link.systemlukas.arenanet.lobby.player;

import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;

import link.systemlukas.arenanet.lobby.config.Settings;
import link.systemlukas.arenanet.lobby.cosmetics.CosmeticService;
import link.systemlukas.arenanet.lobby.data.NetworkPoller;
import link.systemlukas.arenanet.lobby.data.QueueTracker;
import link.systemlukas.arenanet.lobby.gate.DailyRewardGate;
import link.systemlukas.arenanet.lobby.gate.StreakRewardsHook;
import link.systemlukas.arenanet.lobby.leaderboard.LeaderboardService;
import link.systemlukas.arenanet.lobby.parkour.ParkourService;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.attribute.Attribute;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.potion.PotionEffect;

/** Join/quit lifecycle and spawn enforcement. */
public final class SessionListener implements Listener {

    private final Plugin plugin;
    private final Settings settings;
    /**
     * Set supplied by the caller; this class adds a player's id on join and removes it on quit, so
     * its contents depend on both handlers running.
     */
    private final Set<UUID> online;
    /**
     * Read each time a location is needed, so a changed spawn applies to the next join or respawn
     * without rebuilding the listener.
     */
    private final Supplier<Location> spawn;
    private final HotbarItems hotbar;
    private final SidebarService sidebar;
    private final NetworkPoller poller;
    private final LeaderboardService leaderboard;
    private final ParkourService parkour;
    private final StreakRewardsHook streakRewards;
    private final DailyRewardGate gate;
    private final QueueTracker queues;
    private final CosmeticService cosmetics;
    private final DoubleJumpService doubleJump;
    private final QueueDisplayService queueDisplay;

    public SessionListener(Plugin plugin, Settings settings, Set<UUID> online,
                           Supplier<Location> spawn, HotbarItems hotbar, SidebarService sidebar,
                           NetworkPoller poller, LeaderboardService leaderboard, ParkourService parkour,
                           StreakRewardsHook streakRewards, DailyRewardGate gate, QueueTracker queues,
                           CosmeticService cosmetics, DoubleJumpService doubleJump,
                           QueueDisplayService queueDisplay) {
        this.plugin = plugin;
        this.settings = settings;
        this.online = online;
        this.spawn = spawn;
        this.hotbar = hotbar;
        this.sidebar = sidebar;
        this.poller = poller;
        this.leaderboard = leaderboard;
        this.parkour = parkour;
        this.streakRewards = streakRewards;
        this.gate = gate;
        this.queues = queues;
        this.cosmetics = cosmetics;
        this.doubleJump = doubleJump;
        this.queueDisplay = queueDisplay;
    }

    /**
     * LOWEST runs before other handlers of this event, so the player is already in the online set
     * and prepared when later-priority listeners see the join.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onJoin(PlayerJoinEvent e) {
        Player p = e.getPlayer();
        // A null join message suppresses the default broadcast.
        e.joinMessage(null);
        online.add(p.getUniqueId());
        prepare(p);
    }

    /**
     * Puts the player into lobby-ready state: spawn, full health and hunger,
     * no effects, streak reward and hotbar, sidebar and background fetches.
     */
    public void prepare(Player p) {
        p.teleport(spawn.get());
        p.setGameMode(GameMode.ADVENTURE);
        // Full health is the current max-health attribute value, so a changed maximum is
        // respected.
        p.setHealth(p.getAttribute(Attribute.MAX_HEALTH).getValue());
        // 20 is the vanilla full hunger bar.
        p.setFoodLevel(20);
        p.setFireTicks(0);
        p.setFallDistance(0f);
        p.setLevel(0);
        p.setExp(0f);
        for (PotionEffect effect : p.getActivePotionEffects()) {
            p.removePotionEffect(effect.getType());
        }

        streakRewards.apply(p);
        hotbar.update(p, true);
        sidebar.show(p);
        poller.pollSoon();
        leaderboard.loadStandingSoon(p.getUniqueId());
        parkour.loadBest(p.getUniqueId());
        p.sendMessage(settings.messages().chat("join.welcome"));

        // Apply the streak rewards state once more a second later.
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            // The task runs twenty ticks after prepare, which is one second at the normal tick
            // rate; the online check skips players who quit in between.
            if (p.isOnline()) streakRewards.apply(p);
        }, 20L);
    }

    /**
     * MONITOR runs after other handlers, so listeners at lower priorities still see this player's
     * state before it is dropped.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent e) {
        Player p = e.getPlayer();
        e.quitMessage(null);
        UUID id = p.getUniqueId();
        online.remove(id);
        queues.left(id);
        gate.forget(id);
        leaderboard.forget(id);
        parkour.forget(p);
        streakRewards.remove(p);
        hotbar.forget(p);
        sidebar.remove(p);
        cosmetics.forget(p);
        doubleJump.forget(p);
        queueDisplay.forget(p);
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onRespawn(PlayerRespawnEvent e) {
        // HIGH overrides locations set by lower-priority handlers; HIGHEST or MONITOR handlers can
        // still change it.
        e.setRespawnLocation(spawn.get());
    }
}
