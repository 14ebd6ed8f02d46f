/*
 * Velocity plugin entry point that builds the ArenaNet proxy services when the proxy starts,
 * serves admin actions while it runs, and tears everything down when it stops. onInit loads the
 * configuration and returns early, leaving the plugin inactive, if the files are unreadable or no
 * Redis URL is set. Otherwise it builds the bus, server sync, parties and queue in dependency
 * order, then registers commands and listeners, wires bus handlers, starts the bus, binds metrics
 * and schedules the repeating tasks. State shared across threads is the volatile config that
 * reload swaps, the maintenance state, and the backend ping map.
 */
package link.systemlukas.arenanet.proxy;

import com.google.inject.Inject;
import com.velocitypowered.api.command.CommandManager;
import com.velocitypowered.api.command.CommandMeta;
import com.velocitypowered.api.command.CommandSource;
import com.velocitypowered.api.command.SimpleCommand;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.proxy.ProxyInitializeEvent;
import com.velocitypowered.api.event.proxy.ProxyShutdownEvent;
import com.velocitypowered.api.plugin.Plugin;
import com.velocitypowered.api.plugin.annotation.DataDirectory;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ProxyServer;
import com.velocitypowered.api.proxy.server.RegisteredServer;

import java.io.IOException;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.function.ToDoubleFunction;

import link.systemlukas.arenanet.common.Metrics;
import link.systemlukas.arenanet.common.RedisBus;
import link.systemlukas.arenanet.common.ServerRegistry;
import link.systemlukas.arenanet.protocol.ArenaStatus;
import link.systemlukas.arenanet.protocol.GameMode;
import link.systemlukas.arenanet.protocol.Message;
import link.systemlukas.arenanet.protocol.Messages;
import link.systemlukas.arenanet.protocol.ServerRole;
import link.systemlukas.arenanet.proxy.command.AdminCommand;
import link.systemlukas.arenanet.proxy.command.LobbyCommand;
import link.systemlukas.arenanet.proxy.command.PartyCommand;
import link.systemlukas.arenanet.proxy.command.QueueCommand;
import link.systemlukas.arenanet.proxy.config.ConfigFiles;
import link.systemlukas.arenanet.proxy.config.ProxyConfig;
import link.systemlukas.arenanet.proxy.net.ControlRules;
import link.systemlukas.arenanet.proxy.net.RedisSideEffects;
import link.systemlukas.arenanet.proxy.party.PartyService;
import link.systemlukas.arenanet.proxy.queue.CachedEloProvider;
import link.systemlukas.arenanet.proxy.queue.EloProvider;
import link.systemlukas.arenanet.proxy.queue.JdbcEloLoader;
import link.systemlukas.arenanet.proxy.queue.MaintenanceState;
import link.systemlukas.arenanet.proxy.queue.QueueMetrics;
import link.systemlukas.arenanet.proxy.queue.QueueService;
import link.systemlukas.arenanet.proxy.text.MessageCatalog;
import link.systemlukas.arenanet.proxy.text.Texts;

import net.kyori.adventure.text.Component;

import org.slf4j.Logger;

/**
 * The ArenaNet Velocity plugin. It owns the queue, parties, lobby routing, Elo lookup
 * and maintenance mode.
 *
 * Queue ticks run on a single dedicated thread, notifications and Elo loading on their
 * own executors, so that waiting work stays off Velocity's threads.
 */
@Plugin(id = "arenanet",
        name = "ArenaNet",
        version = "1.0.0",
        authors = "Arena Maintainer",
        description = "Matchmaking, parties and routing for the ArenaNet minigame network")
public final class ArenaNetProxy implements AdminCommand.Actions {

    /** Our node id on the bus. */
    private static final String SELF = "proxy";

    private final ProxyServer proxy;
    private final Logger log;
    private final Path dataDirectory;

    /**
     * Volatile because reload swaps it from a command thread while the queue thread and scheduled
     * tasks read it through the suppliers built in onInit.
     */
    private volatile ProxyConfig config;
    private Texts texts;
    private ConfigFiles files;

    /**
     * These fields stay null when onInit returns early; onShutdown null-checks metrics, eloLoader,
     * redis and bus for that case.
     */
    private RedisBus bus;
    private ServerSync sync;
    private RedisSideEffects redis;
    private QueueService queue;
    private PartyService parties;
    private VelocityGateway gateway;
    private final MaintenanceState maintenance = new MaintenanceState();
    private Metrics metrics;

    /**
     * Both stay null when the database is disabled or its setup fails; the housekeeping task and
     * onShutdown check for that.
     */
    private JdbcEloLoader eloLoader;
    private CachedEloProvider eloCache;

    /**
     * Single-threaded, so the self-rescheduling ticks from scheduleTick run strictly one after
     * another.
     */
    private final ScheduledExecutorService queueThread =
            Executors.newSingleThreadScheduledExecutor(named("arenanet-queue"));
    /**
     * One thread for party notifications and for bus-driven player sends and commands, so those
     * run in the order they are submitted.
     */
    private final ExecutorService notifyThread =
            Executors.newSingleThreadExecutor(named("arenanet-notify"));
    /**
     * Two threads shared by the Elo cache for loading ratings.
     */
    private final ExecutorService eloThread =
            Executors.newFixedThreadPool(2, named("arenanet-elo"));

    /**
     * Backend name to last ping round trip in milliseconds; written from ping completion callbacks
     * and read by a metrics gauge, hence a concurrent map.
     */
    private final Map<String, Long> backendPing = new ConcurrentHashMap<>();
    /**
     * Volatile because onShutdown sets it while scheduleTick reads it on the queue thread.
     */
    private volatile boolean shuttingDown;

    @Inject
    public ArenaNetProxy(ProxyServer proxy, Logger log, @DataDirectory Path dataDirectory) {
        this.proxy = proxy;
        this.log = log;
        this.dataDirectory = dataDirectory;
    }

    /**
     * Every thread from one factory gets the same name, so both Elo threads are called
     * arenanet-elo; daemon threads do not hold the JVM open.
     */
    private static ThreadFactory named(String name) {
        return r -> {
            Thread t = new Thread(r, name);
            t.setDaemon(true);
            return t;
        };
    }

    @Subscribe
    public void onInit(ProxyInitializeEvent event) {
        // System::getenv lets configuration come from environment variables; the error below names
        // ARENANET_REDIS_URL as one such source.
        files = new ConfigFiles(dataDirectory, System::getenv);
        try {
            files.ensureDefaults();
            config = files.loadConfig();
            texts = new Texts(files.loadMessages());
        } catch (IOException e) {
            // Unreadable configuration: the plugin stays disabled.
            log.error("cannot read the configuration in {}: {}", dataDirectory, e.getMessage());
            // No command, listener or task has been registered at this point, so the plugin simply
            // stays inert.
            return;
        }
        // Errors from the first load are only logged and startup continues, whereas reload rejects
        // a config that is not valid.
        config.errors().forEach(problem -> log.warn("config: {}", problem));
        // isBlank also treats a whitespace-only URL as missing.
        if (config.redisUrl().isBlank()) {
            log.error("no Redis URL configured (ARENANET_REDIS_URL or redis.url);"
                    + " the ArenaNet plugin stays disabled");
            return;
        }

        metrics = new Metrics();
        // SELF is the source id that the handler in wireBus compares against to drop this proxy's
        // own echoed messages.
        bus = new RedisBus(config.redisUrl(), SELF);
        redis = new RedisSideEffects(bus);
        sync = new ServerSync(proxy, new ServerRegistry(bus), log);
        gateway = new VelocityGateway(proxy, texts, sync);

        // Restore the last maintenance state stored in Redis.
        Messages.Maintenance stored = redis.readMaintenance();
        maintenance.set(stored.enabled(), stored.reason());

        EloProvider elo = buildEloProvider();
        QueueMetrics queueMetrics = new QueueMetrics(metrics);
        // The lambdas below read the queue field when called, not when created, so they can be
        // built before queue is assigned; the queued check also answers false while queue is still
        // null.
        parties = new PartyService(System::currentTimeMillis,
                () -> config.party().maxSize(),
                () -> config.party().inviteExpireMillis(),
                gateway, notifyThread,
                party -> {
                    redis.party(party);
                    queue.partyChanged(party);
                },
                id -> queue != null && queue.isQueued(id));
        // The queue config is passed as a supplier, so every read sees the config in force after a
        // reload; snapshot, publish and connected are method references read live.
        queue = new QueueService(new QueueService.Dependencies(
                () -> config.queue(), System::currentTimeMillis, queueThread,
                gateway, elo, sync::snapshot, bus::publish, redis,
                parties::partyOf, maintenance, bus::connected, queueMetrics, texts::reason));

        // Must follow queue and parties, because the command objects receive those instances.
        registerCommands();
        proxy.getEventManager().register(this, new ProxyEvents(
                proxy, () -> config, texts, sync, gateway, maintenance, queue,
                playerId -> {
                    queue.playerQuit(playerId);
                    parties.playerQuit(playerId);
                }));
        wireBus();

        bus.start();
        bindMetrics(queueMetrics);

        // Runs on Velocity's scheduler every 2 seconds, not on the plugin's own executors.
        proxy.getScheduler().buildTask(this, sync::run)
                .repeat(Duration.ofSeconds(2)).schedule();
        // Every 5 seconds; eloCache is null without a working database, hence the check.
        proxy.getScheduler().buildTask(this, () -> {
            parties.housekeeping();
            if (eloCache != null) {
                eloCache.cleanup();
            }
        }).repeat(Duration.ofSeconds(5)).schedule();
        // First ping after 5 seconds, then every 10 seconds.
        proxy.getScheduler().buildTask(this, this::pingBackends)
                .delay(Duration.ofSeconds(5)).repeat(Duration.ofSeconds(10)).schedule();
        scheduleTick();

        log.info("ArenaNet proxy started (queue tick {} ms, metrics port {})",
                config.queue().tickMillis(), config.metricsPort());
    }

    /**
     * One tick on the queue thread, then the next one only once this finished: a slow
     * tick never overlaps itself. A failing tick still schedules the next one.
     */
    private void scheduleTick() {
        // Once onShutdown sets the flag the chain ends here instead of scheduling onto an executor
        // that shutdownNow has closed, which would reject the task.
        if (shuttingDown) {
            return;
        }
        // The delay is read from config on every call, so a reloaded tickMillis applies from the
        // next tick; with 250 ms and a 40 ms tick, tick starts are about 290 ms apart.
        queueThread.schedule(() -> {
            try {
                // If tick throws, finally still reschedules, and the exception ends in the
                // discarded ScheduledFuture rather than being logged here.
                queue.tick();
            } finally {
                scheduleTick();
            }
        }, config.queue().tickMillis(), TimeUnit.MILLISECONDS);
    }

    private EloProvider buildEloProvider() {
        ProxyConfig.Database db = config.database();
        // The fallback provider returns an empty map at once; by the log message, players without
        // a stored rating count at DEFAULT_ELO.
        if (!db.enabled()) {
            log.info("no database configured: every player starts at {} Elo", CachedEloProvider.DEFAULT_ELO);
            return (mode, players) -> CompletableFuture.completedFuture(Map.of());
        }
        // A failing constructor leaves eloLoader null, so onShutdown skips closing it and the same
        // empty-map fallback is used.
        try {
            eloLoader = new JdbcEloLoader(db, System::currentTimeMillis);
        } catch (RuntimeException e) {
            log.error("cannot set up the rating database ({}), every player starts at {} Elo",
                    e.getMessage(), CachedEloProvider.DEFAULT_ELO);
            return (mode, players) -> CompletableFuture.completedFuture(Map.of());
        }
        // eloCacheMillis is read only here, so a later reload does not change the cache lifetime.
        eloCache = new CachedEloProvider(eloLoader, eloThread,
                System::currentTimeMillis, config.queue().eloCacheMillis());
        return eloCache;
    }

    private void registerCommands() {
        CommandManager cm = proxy.getCommandManager();
        // Aliases give /q, /p, /hub and /l, and /an for the admin command.
        register(cm.metaBuilder("queue").aliases("q").plugin(this).build(),
                new QueueCommand(queue, texts));
        register(cm.metaBuilder("party").aliases("p").plugin(this).build(),
                new PartyCommand(parties, proxy, texts));
        register(cm.metaBuilder("lobby").aliases("hub", "l").plugin(this).build(),
                new LobbyCommand(gateway::pickLobby, sync::roleOf, texts));
        // AdminCommand calls back into this class through the AdminCommand.Actions methods below.
        register(cm.metaBuilder("arenanet").aliases("an").plugin(this).build(),
                new AdminCommand(this, texts));
    }

    private void register(CommandMeta meta, SimpleCommand command) {
        proxy.getCommandManager().register(meta, command);
    }

    private void wireBus() {
        // Server state updates use their own typed handler; the generic handler below ignores that
        // message type.
        bus.on(Messages.ServerState.class, sync::update);
        bus.onMessage(ok -> {
            // Echoes are dropped first, so maintenance set by this proxy is not applied a second
            // time from the bus.
            if (SELF.equals(ok.envelope().src())) {
                return; // our own messages echoed back by the bus — ignore them
            }
            Message message = ok.message();
            // Queue and maintenance messages are handled right on the bus callback; message types
            // not listed are ignored.
            if (message instanceof Messages.MatchCancelled m) {
                queue.matchCancelled(m);
            } else if (message instanceof Messages.MatchStarted m) {
                queue.matchStarted(m.matchId());
            } else if (message instanceof Messages.Maintenance m) {
                // Only the local state changes: unlike setMaintenance, nothing is written to Redis
                // and no player is notified.
                maintenance.set(m.enabled(), m.reason());
            } else if (message instanceof Messages.PlayerSend m) {
                // Player sends and commands are handled on the notify thread.
                notifyThread.execute(() -> handleSend(m));
            } else if (message instanceof Messages.PlayerCommand m) {
                notifyThread.execute(() -> handleCommand(m));
            }
        });
    }

    private void handleSend(Messages.PlayerSend m) {
        // A send without a player id is ignored.
        if (m.uuid() == null) {
            return;
        }
        Optional<Player> player = proxy.getPlayer(m.uuid());
        if (player.isEmpty()) {
            return; // left meanwhile
        }
        Optional<RegisteredServer> target;
        if (ControlRules.isLobbyTarget(m.target())) {
            // Prefer a lobby other than the current server, otherwise take any lobby.
            target = gateway.pickLobby(player.get().getCurrentServer()
                    .map(c -> c.getServerInfo().getName()).orElse(null));
            if (target.isEmpty()) {
                target = gateway.pickLobby(null);
            }
        } else {
            // A null or unregistered target name yields empty, and the send is dropped without
            // notice.
            target = m.target() == null ? Optional.empty() : proxy.getServer(m.target());
        }
        if (target.isEmpty()) {
            return;
        }
        // Already on the target server: nothing to do.
        String current = player.get().getCurrentServer()
                .map(c -> c.getServerInfo().getName()).orElse(null);
        // current is null when the player has no server connection, so equals is false and the
        // send goes ahead.
        if (target.get().getServerInfo().getName().equals(current)) {
            return;
        }
        // The note is shown only after every check passed, so players never see it for a move that
        // will not happen.
        String text = ControlRules.plainText(m.message());
        if (!text.isBlank()) {
            player.get().sendMessage(texts.render(
                    "<#ff7a1a><b>ARENA</b></#ff7a1a> <dark_gray>|</dark_gray> <#f3ead8><text>",
                    "text", text));
        }
        // The result is not awaited; a refused connection is not reported here.
        player.get().createConnectionRequest(target.get()).fireAndForget();
    }

    private void handleCommand(Messages.PlayerCommand m) {
        if (m.uuid() == null) {
            return;
        }
        // An empty result from ControlRules.command drops the request, as does a player who has
        // already left.
        Optional<String> command = ControlRules.command(m.command());
        Optional<Player> player = proxy.getPlayer(m.uuid());
        if (command.isEmpty() || player.isEmpty()) {
            return;
        }
        // Runs with the player as source, so that player's permissions apply to the command.
        proxy.getCommandManager().executeAsync(player.get(), command.get());
    }

    private void bindMetrics(QueueMetrics ignored) {
        // Each gauge gets a supplier rather than a value, so it reflects state at the time it is
        // read.
        metrics.gauge("arenanet_proxy_players", "Players on the proxy", () -> (double) proxy.getPlayerCount());
        metrics.gauge("arenanet_redis_connected", "1 if the pub/sub subscription is up",
                () -> bus.connected() ? 1.0 : 0.0);
        metrics.gauge("arenanet_redis_malformed_total", "Malformed frames dropped",
                () -> (double) bus.malformedCount());
        metrics.gauge("arenanet_proxy_maintenance", "1 while maintenance mode is on",
                () -> maintenance.enabled() ? 1.0 : 0.0);
        metrics.gauge("arenanet_matches_running", "Arenas with a match in progress",
                () -> (double) matchesRunning());
        metrics.gauge("arenanet_matches_pending_assignment", "Assignments waiting for the arena to confirm",
                () -> (double) queue.snapshot().pendingAssignments());

        metrics.labelledGauge("arenanet_queue_players", "Players in the queue per mode",
                () -> perMode(s -> s.players()));
        metrics.labelledGauge("arenanet_queue_tickets", "Tickets in the queue per mode",
                () -> perMode(s -> s.tickets()));
        metrics.labelledGauge("arenanet_queue_oldest_wait_seconds", "Wait of the oldest ticket per mode",
                () -> perMode(s -> s.oldestWaitMs() / 1000.0));
        // Counts servers per role and status pair; two arenas in RUNNING and one lobby give two
        // label sets, with values 2.0 and 1.0.
        metrics.labelledGauge("arenanet_servers", "Registered backend servers by role and status", () -> {
            Map<String, Double> out = new HashMap<>();
            for (Messages.ServerState s : sync.snapshot()) {
                out.merge(Metrics.labels("role", s.role().name().toLowerCase(),
                        "status", s.status().name()), 1.0, Double::sum);
            }
            return out;
        });
        metrics.labelledGauge("arenanet_proxy_backend_ping_ms", "Time the proxy needs to ping a backend", () -> {
            Map<String, Double> out = new HashMap<>();
            backendPing.forEach((server, ms) -> out.put(Metrics.labels("server", server), (double) ms));
            return out;
        });

        // A port of zero or below turns the endpoint off; a bind failure is logged and the plugin
        // keeps running.
        if (config.metricsPort() > 0) {
            try {
                metrics.serve(config.metricsPort());
            } catch (IOException e) {
                log.warn("cannot open the metrics port {}: {}", config.metricsPort(), e.getMessage());
            }
        }
    }

    private Map<String, Double> perMode(ToDoubleFunction<Messages.QueueStats> value) {
        Map<String, Double> out = new HashMap<>();
        Map<String, Messages.QueueStats> stats = queue.snapshot().stats();
        // Every mode gets an entry, so a series reads zero rather than vanishing; an oldest wait
        // of 4500 ms becomes 4.5 seconds.
        for (GameMode m : GameMode.ALL) { // zero for modes without stats
            Messages.QueueStats s = stats.get(m.id());
            out.put(Metrics.labels("mode", m.id()), s == null ? 0.0 : value.applyAsDouble(s));
        }
        return out;
    }

    private int matchesRunning() {
        int n = 0;
        for (Messages.ServerState s : sync.snapshot()) {
            // Only arenas in one of these four statuses count; other roles and statuses are
            // ignored.
            if (s.role() == ServerRole.ARENA
                    && (s.status() == ArenaStatus.RESERVED
                            || s.status() == ArenaStatus.COUNTDOWN
                            || s.status() == ArenaStatus.RUNNING
                            || s.status() == ArenaStatus.ENDING)) {
                n++;
            }
        }
        return n;
    }

    private void pingBackends() {
        List<String> live = new ArrayList<>();
        for (RegisteredServer server : proxy.getAllServers()) {
            String name = server.getServerInfo().getName();
            live.add(name);
            // Timed from before the ping call to its completion; integer division turns 2_750_000
            // ns into 2 ms.
            long start = System.nanoTime();
            server.ping().whenComplete((ping, error) -> {
                if (error == null) {
                    backendPing.put(name, (System.nanoTime() - start) / 1_000_000L);
                } else {
                    // A failed ping removes the entry, so the gauge shows no value instead of a
                    // stale one.
                    backendPing.remove(name);
                }
            });
        }
        // Drops names of servers no longer registered with the proxy.
        backendPing.keySet().retainAll(live);
    }

    // ---- AdminCommand.Actions ----

    @Override
    public List<String> reload() {
        try {
            ProxyConfig next = files.loadConfig();
            // A config that is not valid is rejected as a whole and its errors go back to the
            // caller.
            if (!next.valid()) {
                return next.errors(); // keep the running config
            }
            // Messages load before anything is swapped, so a read failure here leaves both config
            // and texts untouched.
            MessageCatalog messages = files.loadMessages();
            // The queue reads config.queue() through a supplier, so it sees the new values.
            config = next;
            texts.replace(messages);
            log.info("configuration reloaded");
            return List.of();
        } catch (IOException e) {
            return List.of("cannot read the files: " + e.getMessage());
        }
    }

    @Override
    public void setMaintenance(boolean enabled, String reason) {
        // Local state first, then RedisSideEffects, then every player online is told.
        maintenance.set(enabled, reason);
        redis.maintenance(enabled, reason);
        Component note = enabled
                ? texts.chat("maintenance.enabled", "reason", reason)
                : texts.chat("maintenance.disabled");
        proxy.getAllPlayers().forEach(player -> player.sendMessage(note));
        log.info("maintenance {} ({})", enabled ? "on" : "off", reason);
    }

    @Override
    public String defaultMaintenanceReason() {
        // Read from the current config, so a reload changes it.
        return config.defaultMaintenanceReason();
    }

    @Override
    public void status(CommandSource source) {
        List<Messages.ServerState> servers = sync.snapshot();
        // Role compares in enum declaration order, then servers are ordered by id.
        servers.sort(Comparator.comparing(Messages.ServerState::role)
                .thenComparing(Messages.ServerState::id));
        QueueService.Snapshot q = queue.snapshot();

        source.sendMessage(texts.plain("admin.status-header",
                "online", Integer.toString(proxy.getPlayerCount()),
                "maintenance", maintenance.enabled() ? "on" : "off",
                "redis", bus.connected() ? "up" : "DOWN"));
        // The header always goes out; this line appears only when no server is registered.
        if (servers.isEmpty()) {
            source.sendMessage(texts.plain("admin.status-no-servers"));
        }
        for (Messages.ServerState s : servers) {
            source.sendMessage(texts.plain("admin.status-server",
                    "id", s.id(), "role", s.role().name().toLowerCase(),
                    "status", s.status().name(),
                    "players", Integer.toString(s.players()),
                    "max", Integer.toString(s.maxPlayers()),
                    "tps", String.format(Locale.ROOT, "%.1f", s.tps())));
        }
        for (GameMode m : GameMode.ALL) {
            Messages.QueueStats s = q.stats().get(m.id());
            // Unlike perMode, modes without stats are left out; the wait is whole seconds, so 4500
            // ms shows as 4.
            if (s != null) {
                source.sendMessage(texts.plain("admin.status-queue",
                        "mode", m.id(), "players", Integer.toString(s.players()),
                        "tickets", Integer.toString(s.tickets()),
                        "wait", Long.toString(s.oldestWaitMs() / 1000)));
            }
        }
        source.sendMessage(texts.plain("admin.status-footer",
                "assigned", Long.toString(queue.metrics().assignedTotal()),
                "running", Integer.toString(matchesRunning()),
                "pending", Integer.toString(q.pendingAssignments())));
    }

    // ---- shutdown ----

    @Subscribe
    public void onShutdown(ProxyShutdownEvent event) {
        // Set first, so a tick that finishes meanwhile does not schedule another.
        shuttingDown = true;
        // shutdownNow interrupts running tasks and drops queued ones on all three executors.
        queueThread.shutdownNow(); // does not wait for a running queue tick
        notifyThread.shutdownNow();
        eloThread.shutdownNow();
        if (metrics != null) {
            metrics.stop();
        }
        // The null checks cover an onInit that returned early or ran without a database.
        if (eloLoader != null) {
            eloLoader.close();
        }
        if (redis != null) {
            redis.close();
        }
        if (bus != null) {
            bus.close();
        }
    }
}
