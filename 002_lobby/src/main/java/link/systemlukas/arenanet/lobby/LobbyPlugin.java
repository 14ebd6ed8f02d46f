/*
 * Wires the lobby at enable in a fixed order: settings first, then the network link, then services
 * that share the Settings and the poller's snapshot, then the world, listeners, bus handlers and
 * commands. If the network cannot be joined, the plugin disables itself and stops wiring, leaving
 * the later fields null. The admin methods reload, rebuild, refresh and report status through the
 * same services, and onDisable closes what was started.
 */
package link.systemlukas.arenanet.lobby;

import java.io.IOException;
import java.time.Clock;
import java.time.Duration;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import link.systemlukas.arenanet.common.Env;
import link.systemlukas.arenanet.common.RedisBus;
import link.systemlukas.arenanet.lobby.command.LobbyAdmin;
import link.systemlukas.arenanet.lobby.command.LobbyCommand;
import link.systemlukas.arenanet.lobby.command.MenuCommands;
import link.systemlukas.arenanet.lobby.command.ParkourCommand;
import link.systemlukas.arenanet.lobby.config.LobbyConfig;
import link.systemlukas.arenanet.lobby.config.Settings;
import link.systemlukas.arenanet.lobby.config.SettingsLoader;
import link.systemlukas.arenanet.lobby.cosmetics.CosmeticService;
import link.systemlukas.arenanet.lobby.data.CommandGateway;
import link.systemlukas.arenanet.lobby.data.NetworkPoller;
import link.systemlukas.arenanet.lobby.data.NetworkSnapshot;
import link.systemlukas.arenanet.lobby.data.QueueTracker;
import link.systemlukas.arenanet.lobby.gate.DailyRewardGate;
import link.systemlukas.arenanet.lobby.gate.StreakRewardsHook;
import link.systemlukas.arenanet.lobby.gui.MenuListener;
import link.systemlukas.arenanet.lobby.gui.Menus;
import link.systemlukas.arenanet.lobby.leaderboard.LeaderboardService;
import link.systemlukas.arenanet.lobby.parkour.ParkourService;
import link.systemlukas.arenanet.lobby.parkour.RedisParkourBests;
import link.systemlukas.arenanet.lobby.player.DoubleJumpService;
import link.systemlukas.arenanet.lobby.player.HotbarItems;
import link.systemlukas.arenanet.lobby.player.MovementListener;
import link.systemlukas.arenanet.lobby.player.QueueDisplayService;
import link.systemlukas.arenanet.lobby.player.SessionListener;
import link.systemlukas.arenanet.lobby.player.SidebarService;
import link.systemlukas.arenanet.lobby.world.GateListener;
import link.systemlukas.arenanet.lobby.world.LobbyBlueprint;
import link.systemlukas.arenanet.lobby.world.LobbyEntities;
import link.systemlukas.arenanet.lobby.world.LobbyWorldService;
import link.systemlukas.arenanet.lobby.world.ProtectionListener;
import link.systemlukas.arenanet.paper.NetworkContext;
import link.systemlukas.arenanet.protocol.Messages;
import link.systemlukas.arenanet.protocol.ServerRole;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Wires the lobby.
 */
public final class LobbyPlugin extends JavaPlugin implements LobbyAdmin {

    /**
     * Kept so reload() can read the files again.
     */
    private SettingsLoader loader;
    /**
     * One Settings instance is shared by every service; reload() replaces its contents in place,
     * so the services see new values without being rebuilt.
     */
    private Settings settings;
    private NetworkContext network;
    private NetworkPoller poller;
    private LeaderboardService leaderboard;
    private StreakRewardsHook streakRewards;
    private LobbyWorldService worlds;
    private ParkourService parkour;
    private SidebarService sidebar;
    private LobbyEntities entities;
    /**
     * The unlock and parkour callbacks created before this is assigned read the field when they
     * run, not when they are created.
     */
    private HotbarItems hotbar;

    @Override
    public void onEnable() {
        loader = new SettingsLoader(this);
        loader.saveDefaults();
        SettingsLoader.Loaded loaded = loader.load();
        // Problems are only logged; every bad value already fell back to its default.
        loaded.errors().forEach(e -> getLogger().warning("Configuration: " + e));
        settings = new Settings(loaded.config(), loaded.messages());
        LobbyConfig cfg = settings.config();

        // The proxy finds this lobby by its heartbeat. Without the network the plugin disables
        // itself and onDisable checks each field.
        Env env = Env.system();
        try {
            network = new NetworkContext(this, ServerRole.LOBBY, env);
            // The metrics port comes from ARENANET_METRICS_PORT, with 9100 as the fallback.
            network.start(env.getInt("ARENANET_METRICS_PORT", 9100));
        } catch (IOException | IllegalStateException e) {
            getLogger().severe("Cannot join the network: " + e.getMessage());
            getServer().getPluginManager().disablePlugin(this);
            return;
        }
        RedisBus bus = network.bus();

        // Concurrent because the poller's thread copies it while the main thread changes it.
        Set<UUID> online = ConcurrentHashMap.newKeySet();
        DailyRewardGate gate = new DailyRewardGate(Clock.systemUTC(),
                Duration.ofSeconds(cfg.dailyReward().recheckSeconds()));
        // The unlock notice refreshes the hotbar, which is built further down.
        streakRewards = new StreakRewardsHook(this, settings, gate, bus::publish, (p, unlocked) -> {
            p.sendMessage(settings.messages().chat("daily.unlocked"));
            hotbar.update(p, false);
        });
        streakRewards.register();
        poller = new NetworkPoller(this, settings, bus, online, gate, streakRewards);
        poller.start();
        // Consumers read the poller's latest snapshot through this supplier instead of holding a
        // copy.
        Supplier<NetworkSnapshot> snapshot = poller::snapshot;
        QueueTracker queues = new QueueTracker(settings, System::currentTimeMillis);
        CommandGateway gateway = new CommandGateway(this, settings, bus);
        leaderboard = new LeaderboardService(this, settings, env);
        leaderboard.start();
        CosmeticService cosmetics = new CosmeticService(this, settings);

        // The rules force-load the spawn chunks, which keep the non-persistent entities alive.
        LobbyBlueprint blueprint = LobbyBlueprint.standard();
        worlds = new LobbyWorldService(this, settings, blueprint);
        worlds.applyRules();
        // Parkour gets the world and the spawn as suppliers, so it always asks the world service
        // for the current values.
        parkour = new ParkourService(this, settings, blueprint.parkour(), worlds::world, worlds::spawn,
                new RedisParkourBests(bus), p -> hotbar.update(p, false));
        parkour.startTimer();

        Menus menus = new Menus(this, settings, snapshot, queues, gateway, gate, streakRewards, leaderboard, cosmetics);
        hotbar = new HotbarItems(this, settings, menus, parkour, queues, snapshot, gateway, streakRewards);
        hotbar.start();
        DoubleJumpService doubleJump = new DoubleJumpService(settings, parkour);
        QueueDisplayService queueDisplay = new QueueDisplayService(this, settings, queues, snapshot, parkour);
        queueDisplay.start();
        sidebar = new SidebarService(this, settings, snapshot, leaderboard, streakRewards, gate);
        sidebar.start();
        entities = new LobbyEntities(this, settings, worlds, snapshot, leaderboard.cache(), leaderboard::hasDatabase,
                parkour);
        // The build may finish later; the entities spawn once it completes, even after a logged
        // failure.
        worlds.ensureBuilt(cfg.world().forceRebuild()).whenComplete((v, err) -> {
            if (err != null) getLogger().severe("The lobby could not be built: " + err.getMessage());
            entities.spawn();
        });
        entities.startTasks();

        SessionListener session = new SessionListener(this, settings, online, worlds::spawn, hotbar, sidebar, poller,
                leaderboard, parkour, streakRewards, gate, queues, cosmetics, doubleJump, queueDisplay);
        PluginManager pm = getServer().getPluginManager();
        pm.registerEvents(session, this);
        pm.registerEvents(new GateListener(entities, menus, parkour), this);
        pm.registerEvents(new MovementListener(settings, parkour, cosmetics, worlds::spawn), this);
        pm.registerEvents(new ProtectionListener(settings), this);
        pm.registerEvents(doubleJump, this);
        new MenuListener().start(this);

        // Bus handlers run on the bus thread and hop to the main thread.
        bus.on(Messages.MatchRecorded.class, m -> Bukkit.getScheduler().runTask(this, () -> {
            // For each rating change of a player on this server: mark the day as played, apply
            // streak rewards when markPlayed reports true, and reload that player's standing; the
            // board refresh is asked for once per match.
            for (Messages.EloChange c : m.changes()) {
                Player p = Bukkit.getPlayer(c.uuid());
                if (p == null) continue;
                if (gate.markPlayed(c.uuid(), m.endedAt())) streakRewards.apply(p);
                leaderboard.loadStandingSoon(c.uuid());
            }
            leaderboard.refreshSoon();
        }));
        // Party and maintenance changes trigger an early poll instead of waiting for the interval.
        bus.on(Messages.PartyUpdate.class, m -> poller.pollSoon());
        bus.on(Messages.Maintenance.class, m -> poller.pollSoon());

        command("lobbyadmin", new LobbyCommand(this, settings));
        MenuCommands menuCommands = new MenuCommands(menus, settings);
        // The four menu commands share one handler.
        for (String name : List.of("play", "top", "party", "wardrobe")) command(name, menuCommands);
        command("parkour", new ParkourCommand(parkour, settings));

        // Players already online (for example after a reload) are handled as if they just joined.
        for (Player p : Bukkit.getOnlinePlayers()) {
            // Adding them to online makes the poller read their party, queue and daily status.
            online.add(p.getUniqueId());
            session.prepare(p);
        }
    }

    /**
     * Registers one object as both executor and tab completer; a name the plugin does not declare
     * gives null from getCommand and is skipped.
     */
    private <T extends CommandExecutor & TabCompleter> void command(String name, T handler) {
        PluginCommand command = getCommand(name);
        if (command != null) {
            command.setExecutor(handler);
            command.setTabCompleter(handler);
        }
    }

    @Override
    public List<String> reload() {
        // Errors go back to the caller instead of the log; the world rules and streak rewards are
        // applied again so the new values take effect.
        SettingsLoader.Loaded loaded = loader.load();
        settings.replace(loaded.config(), loaded.messages());
        worlds.applyRules();
        // The sidebar title is cached per board, so the boards are made anew.
        sidebar.reset();
        streakRewards.applyAll();
        return loaded.errors();
    }

    @Override
    public CompletableFuture<Void> rebuild() {
        // Entities are cleared before the rebuild and spawned again when it completes, whether or
        // not it failed; the caller gets the same future.
        entities.clear();
        CompletableFuture<Void> build = worlds.rebuild();
        build.whenComplete((v, err) -> entities.spawn());
        return build;
    }

    @Override
    public void refreshLeaderboards() {
        leaderboard.refreshSoon();
    }

    @Override
    public List<Component> status() {
        NetworkSnapshot snap = poller.snapshot();
        // The count is clamped at zero, state shows whether Redis answered the last poll, and
        // value is none without a database, otherwise failing or connected from the leaderboard
        // cache.
        return settings.messages().lines("admin.status",
                Placeholder.unparsed("name", network.serverId()),
                Placeholder.unparsed("version", getPluginMeta().getVersion()),
                Placeholder.unparsed("online", String.valueOf(Bukkit.getOnlinePlayers().size())),
                Placeholder.unparsed("count", String.valueOf(Math.max(0, snap.networkPlayers()))),
                Placeholder.unparsed("state", snap.redisUp() ? "up" : "down"),
                Placeholder.unparsed("arenas", String.valueOf(snap.freeArenas())),
                Placeholder.unparsed("value", leaderboard.hasDatabase()
                        ? (leaderboard.cache().failing() ? "failing" : "connected") : "none"),
                Placeholder.unparsed("total", String.valueOf(parkour.activeRuns())));
    }

    @Override
    public Location spawn() {
        return worlds.spawn();
    }

    @Override
    public void onDisable() {
        // Each field may be null when onEnable returned early.
        if (entities != null) entities.clear();
        // The poller stops before the network closes, since it reads through the network's bus.
        if (leaderboard != null) leaderboard.close();
        if (poller != null) poller.stop();
        if (network != null) network.close();
    }
}
