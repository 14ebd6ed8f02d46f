package link.systemlukas.arenanet.game.arena;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.LongSupplier;
import java.util.logging.Logger;

import link.systemlukas.arenanet.game.hub.Hub;
import link.systemlukas.arenanet.game.hub.HubInfo;
import link.systemlukas.arenanet.game.kit.Kit;
import link.systemlukas.arenanet.game.lifecycle.MatchLifecycle;
import link.systemlukas.arenanet.game.lifecycle.PendingResults;
import link.systemlukas.arenanet.game.lifecycle.ResetSequence;
import link.systemlukas.arenanet.game.lifecycle.ResultMapper;
import link.systemlukas.arenanet.game.lifecycle.Roster;
import link.systemlukas.arenanet.game.match.Deps;
import link.systemlukas.arenanet.game.match.MatchSession;
import link.systemlukas.arenanet.game.match.PlayerState;
import link.systemlukas.arenanet.game.match.TeamRuntime;
import link.systemlukas.arenanet.game.model.TeamColor;
import link.systemlukas.arenanet.game.rules.Outcome;
import link.systemlukas.arenanet.game.text.Cues;
import link.systemlukas.arenanet.game.text.Msg;
import link.systemlukas.arenanet.game.world.MapStore;
import link.systemlukas.arenanet.game.world.WorldManager;
import link.systemlukas.arenanet.paper.NetworkContext;
import link.systemlukas.arenanet.protocol.ArenaStatus;
import link.systemlukas.arenanet.protocol.GameMode;
import link.systemlukas.arenanet.protocol.Messages;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.TextColor;
import net.kyori.adventure.title.Title;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.FireworkEffect;
import org.bukkit.World;
import org.bukkit.entity.Firework;
import org.bukkit.entity.Player;
import org.bukkit.inventory.meta.FireworkMeta;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

/**
 * The arena half of the plugin: reacts to network messages, drives the match
 * lifecycle from reservation through countdown, play and reset, and routes
 * players between the hub, the match world and the lobby.
 */
public final class ArenaController implements MatchLifecycle.Listener {
    /** How often players in neither the lobby nor the match are swept back. */
    private static final long STRANGER_SWEEP_MS = 5_000;
    /** An empty draining arena shuts down after this long. */
    private static final long DRAIN_IDLE_EXIT_MS = 10_000;

    private final JavaPlugin plugin;
    private final Logger log;
    private final NetworkContext network;
    private final AsyncBus out;
    private final MapStore maps;
    private final WorldManager worlds;
    private final Hub hub;
    private final GameMetrics metrics;
    private final PendingResults pending;
    /** Kit selections per player; cleared at reset. */
    private final Map<UUID, Kit> kits = new ConcurrentHashMap<>();
    private final MatchLifecycle lifecycle;

    private volatile Deps deps;
    private final LongSupplier clock = System::currentTimeMillis;

    private MatchSession session;
    private World loadedWorld; // destroyed at reset even when the match failed
    private boolean worldReady;
    private boolean worldFailed;
    private CompletableFuture<World> loading;
    private Messages.MatchAssign assign;
    private MapStore.Template template;
    private GameMode mode;
    private Map<UUID, String> names = Map.of();
    private ResetSequence reset;

    private BukkitTask loop;
    private long lastSecond = -1;
    private long lastSweep;
    private long idleSince = -1;
    private int lastCountdown = -1;

    // What this arena currently advertises. Written on the server thread,
    // read by the heartbeat — volatile so a beat never carries a stale match.
    private volatile String dynMode;
    private volatile String dynMap;
    private volatile String dynMatch;

    public ArenaController(JavaPlugin plugin, Deps deps, NetworkContext network, AsyncBus out,
                           MapStore maps, WorldManager worlds, Hub hub, GameMetrics metrics) {
        this.plugin = plugin;
        this.log = plugin.getLogger();
        this.deps = deps;
        this.network = network;
        this.out = out;
        this.maps = maps;
        this.worlds = worlds;
        this.hub = hub;
        this.metrics = metrics;
        // The settings are in seconds and the pending results work in milliseconds, e.g. a 5
        // second retry becomes 5000.
        this.pending = new PendingResults(
            deps.settings().resultRetrySeconds() * 1000L, deps.settings().resultMaxSeconds() * 1000L);
        this.lifecycle = new MatchLifecycle(clock, deps.settings().timings(), this);
        // A countdown only starts once the requested world is actually loaded.
        lifecycle.startGate(() -> worldReady);
    }

    /** Wires the controller into the network, enters the lobby, starts the loop. */
    public void start() {
        // The heartbeat calls this supplier on its own thread, which is why the advertised fields
        // it reads are volatile.
        network.describeWith(() -> new NetworkContext.Dynamic(
            lifecycle.status(), dynMode, dynMap, dynMatch, Bukkit.getMaxPlayers()));

        // The bus delivers on I/O threads; everything after this point runs on the
        // server thread. The full envelope goes with each cancellation so only
        // traffic from another node is acted on: a node that cancels a reservation
        // reads its own echo back from the shared bus.
        network.bus().on(Messages.MatchAssign.class, m -> runMain(() -> onAssign(m)));
        network.bus().onMessage(ok -> {
            if (ok.message() instanceof Messages.MatchCancelled c
                && !network.serverId().equals(ok.envelope().src())) {
                runMain(() -> onCancelledByNetwork(c));
            }
        });
        network.bus().on(Messages.MatchRecorded.class, m -> runMain(() -> onRecorded(m)));
        network.bus().on(Messages.ArenaControl.class, m -> runMain(() -> onControl(m)));

        lifecycle.ready();
        // First run after 20 ticks, then every 5 ticks, so the loop runs about four times per
        // second at the normal 20 ticks per second.
        loop = Bukkit.getScheduler().runTaskTimer(plugin, this::tick, 20L, 5L);
        log.info("Arena " + network.serverId() + " is " + lifecycle.status());
    }

    public void stop() {
        if (loop != null) loop.cancel();
        MatchSession s = session;
        if (s != null) {
            // Move players out of the match world before closing the session.
            for (Player p : s.world().getPlayers()) p.teleport(hub.spawn());
            s.close();
        }
        hub.closeAll();
    }

    /**
     * Bukkit refuses to schedule tasks for a disabled plugin, so bus messages that arrive during
     * shutdown are dropped instead of scheduled.
     */
    private void runMain(Runnable r) {
        if (plugin.isEnabled()) Bukkit.getScheduler().runTask(plugin, r);
    }

    public MatchLifecycle lifecycle() { return lifecycle; }
    public MatchSession session() { return session; }
    public Hub hub() { return hub; }
    public Map<UUID, Kit> kits() { return kits; }
    public Deps deps() { return deps; }
    public MapStore maps() { return maps; }

    /** Replaces the dependencies, e.g. after a configuration reload. */
    public void deps(Deps newDeps) { this.deps = newDeps; }

    // -- Commands from the network ------------------------------------------

    private void onAssign(Messages.MatchAssign a) {
        if (!network.serverId().equals(a.arenaId())) return; // addressed to another arena
        if (lifecycle.status() != ArenaStatus.WAITING) {
            // An arena that is already busy ignores further assignments.
            log.warning("Ignoring assignment " + a.matchId() + " while " + lifecycle.status());
            return;
        }
        GameMode m = GameMode.find(a.mode()).orElse(null);
        if (m == null) { reject(a, "unknown-mode"); return; }

        // The roster carries team indices; validate while building it so a
        // malformed assignment is cancelled rather than half-started.
        Map<UUID, Integer> teamOf = new LinkedHashMap<>();
        Map<UUID, String> nameOf = new HashMap<>();
        // A missing team list counts as empty and is rejected below as an empty roster.
        for (Messages.TeamAssign t : a.teams() == null ? List.<Messages.TeamAssign>of() : a.teams()) {
            if (t.team() < 0 || t.team() >= m.teams() || t.players() == null
                || t.players().size() > m.teamSize()) { reject(a, "bad-roster"); return; }
            for (Messages.PlayerRef p : t.players()) {
                // put returns the previous team for a UUID that is already listed, so a player
                // named twice rejects the whole assignment.
                if (p.uuid() == null || teamOf.put(p.uuid(), t.team()) != null) {
                    reject(a, "bad-roster");
                    return;
                }
                // A missing name falls back to the first eight characters of the UUID string.
                nameOf.put(p.uuid(), p.name() == null ? p.uuid().toString().substring(0, 8) : p.name());
            }
        }
        // A multi-team mode needs players on at least two distinct teams; a one-team mode only
        // needs a non-empty roster.
        if (teamOf.isEmpty() || (new HashSet<>(teamOf.values()).size() < 2 && m.teams() >= 2)) {
            reject(a, "bad-roster");
            return;
        }

        MapStore.Template chosen = maps.next(deps.settings().mapRotation(), m).orElse(null);
        if (chosen == null) { reject(a, "no-map"); return; }

        Roster roster = new Roster(m, teamOf);
        this.assign = a;
        this.mode = m;
        this.names = nameOf;
        this.template = chosen;
        // Both flags start cleared so that the start gate and the tick loop only react to this
        // match's load.
        this.worldReady = false;
        this.worldFailed = false;
        this.dynMode = m.id();
        this.dynMap = chosen.definition().name();
        this.dynMatch = a.matchId();

        // When the reservation is refused, no world is loaded for this assignment.
        if (!lifecycle.reserve(a.matchId(), roster)) return;
        loadWorld(a.matchId(), chosen);
        log.info("Match " + a.matchId() + " reserved: " + m.id() + " on "
            + chosen.definition().name() + ", " + teamOf.size() + " players");
    }

    private void reject(Messages.MatchAssign a, String reason) {
        log.warning("Rejected assignment " + a.matchId() + ": " + reason);
        out.publish(new Messages.MatchCancelled(a.matchId(), network.serverId(), reason));
    }

    private void loadWorld(String matchId, MapStore.Template chosen) {
        CompletableFuture<World> future = worlds.create(chosen, matchId);
        loading = future;
        // Completion is handed to the server thread, so session, worldReady and worldFailed are
        // only written there.
        future.whenCompleteAsync((world, error) -> {
            // Identity check: only the future stored most recently in loading may install a
            // session.
            if (future != loading) {
                // A newer match or a reset replaced this one: discard what we just loaded, unless
                // the reset's own callback already did.
                if (world != null && Bukkit.getWorld(world.getName()) != null) worlds.destroy(world);
                return;
            }
            if (error != null || world == null) {
                // The countdown never starts; the tick loop cancels the reservation.
                log.severe("Could not load map " + chosen.definition().name() + ": "
                    + (error == null ? "no world" : error.getMessage()));
                worldFailed = true;
                return;
            }
            try {
                session = new MatchSession(deps, world, chosen.definition(), mode,
                    matchId, lifecycle.roster(), names, kits);
                // loadedWorld is set together with the session so that the reset always knows
                // which world to destroy.
                loadedWorld = world;
                worldReady = true;
            } catch (RuntimeException e) {
                // Setting up the session can fail; treat it like a load error,
                // but keep the world so the reset removes it.
                log.severe("Could not set up the match on " + chosen.definition().name()
                    + ": " + e.getMessage());
                loadedWorld = world;
                worldFailed = true;
            }
        }, r -> Bukkit.getScheduler().runTask(plugin, r));
    }

    private void onCancelledByNetwork(Messages.MatchCancelled c) {
        // Cancellations for any match other than the current one are ignored, and a null match id
        // never matches.
        if (c.matchId() != null && c.matchId().equals(lifecycle.matchId())
            && lifecycle.cancel("proxy")) {
            log.info("Match " + c.matchId() + " was cancelled by the proxy");
        }
    }

    private void onRecorded(Messages.MatchRecorded r) {
        // recorded reports whether the result was still pending; repeated acknowledgements return
        // false and show nothing.
        boolean wasPending = pending.recorded(r.matchId());
        MatchSession s = session;
        if (!wasPending || s == null || !r.matchId().equals(s.matchId())
            || lifecycle.status() != ArenaStatus.ENDING) return;
        // Only the first acknowledgement of the current match is shown to its players.
        for (Messages.EloChange c : r.changes() == null ? List.<Messages.EloChange>of() : r.changes()) {
            Player p = Bukkit.getPlayer(c.uuid());
            if (p == null) continue;
            // Negative deltas already carry their own minus sign, so only non-negative ones get a
            // prefix, e.g. "+12" or "-7".
            String sign = c.delta() >= 0 ? "+" : "";
            p.sendMessage(deps.msg().chat(c.delta() >= 0 ? "chat.elo-up" : "chat.elo-down",
                Msg.num("before", c.before()), Msg.num("after", c.after()),
                Msg.text("delta", sign + c.delta())));
            p.sendActionBar(deps.msg().plain("hud.elo", Msg.num("after", c.after()),
                Msg.text("delta", sign + c.delta())));
        }
    }

    private void onControl(Messages.ArenaControl c) {
        if (!network.serverId().equals(c.target())) return;
        if ("drain".equals(c.action())) lifecycle.drain();
        else if ("stop".equals(c.action())) lifecycle.stop();
        else return;
        log.info("Arena control: " + c.action());
        network.heartbeat().beatNow();
    }

    // -- Lifecycle listener (server thread) ---------------------------------

    @Override
    public void transitioned(ArenaStatus from, ArenaStatus to) {
        log.info("Arena " + from + " -> " + to);
        switch (to) {
            // Clearing the last shown value lets a new countdown show its first number even when
            // it equals the previous countdown's last one.
            case COUNTDOWN -> lastCountdown = -1;
            case RUNNING -> startMatch();
            case RESETTING -> beginReset();
            case WAITING, DRAINING -> {
                // A finished match ends its advertisement; an arena drained
                // mid-lobby keeps showing what it was preparing to run.
                if (from == ArenaStatus.RESETTING) {
                    dynMode = null;
                    dynMap = null;
                    dynMatch = null;
                }
            }
            default -> {}
        }
        // Every transition is reported immediately rather than on the next heartbeat.
        network.heartbeat().beatNow();
    }

    @Override
    public void cancelled(String matchId, String reason) {
        log.info("Match " + matchId + " cancelled: " + reason);
        out.publish(new Messages.MatchCancelled(matchId, network.serverId(), reason));
        metrics.matchFinished("cancelled");
        for (Player p : hub.world().getPlayers()) p.sendMessage(deps.msg().chat("chat.cancelled"));
    }

    // -- The match loop ------------------------------------------------------

    private void tick() {
        long now = clock.getAsLong();

        // A requested world that could not be loaded cancels the pending
        // reservation.
        if (worldFailed && (lifecycle.status() == ArenaStatus.RESERVED
            || lifecycle.status() == ArenaStatus.COUNTDOWN)) {
            // The flag is cleared first so that the cancellation is requested only once per failed
            // load.
            worldFailed = false;
            lifecycle.cancel("map-load-failed");
        }

        lifecycle.tick();

        ArenaStatus status = lifecycle.status();
        MatchSession s = session;
        if (status == ArenaStatus.RUNNING && s != null) {
            s.tick();
            // Each tick evaluates where play stands right now: a decisive
            // outcome ends the running phase without any other trigger.
            s.evaluate(deps.settings().rejoinGraceSeconds() * 1000L).ifPresent(this::endMatch);
        } else if (status == ArenaStatus.ENDING && s != null) {
            s.tick();
        }
        if (status == ArenaStatus.COUNTDOWN) countdownCue();

        // A change of wall-clock second triggers the once-per-second work, whichever of the four
        // ticks in that second sees it.
        long second = now / 1000L;
        if (second != lastSecond) {
            lastSecond = second;
            oncePerSecond(status, s);
        }
        publishPending(now);
        if (now - lastSweep >= STRANGER_SWEEP_MS) {
            lastSweep = now;
            sweepHub();
        }
        checkExit(status, now);
    }

    private void oncePerSecond(ArenaStatus status, MatchSession s) {
        metrics.sample(status, s);
        Roster roster = lifecycle.roster();
        String mapName = template == null || roster == null ? null : template.definition().displayName();
        String modeName = mode == null || roster == null ? null : mode.displayName();
        hub.refresh(new HubInfo(status, mapName, modeName,
            roster == null ? 0 : roster.presentCount(),
            roster == null ? 0 : roster.size(),
            (int) Math.ceil(lifecycle.remainingMs() / 1000.0)));
        // Players who fall below the hub are brought back to its spawn.
        for (Player p : hub.world().getPlayers()) {
            // Below height 40 counts as having fallen out of the hub.
            if (p.getLocation().getY() < 40) p.teleport(hub.spawn());
        }
    }

    /** Countdown titles and cues on each of the last five seconds before kickoff. */
    private void countdownCue() {
        // Rounded up, e.g. 4200 ms left shows as 5 and 200 ms left as 1, so 0 is never shown while
        // time remains.
        int left = (int) Math.ceil(lifecycle.remainingMs() / 1000.0);
        if (left == lastCountdown) return;
        lastCountdown = left;
        // Only the last five seconds are shown; left is stored before this check, so each number
        // is still shown only once.
        if (left > 5 || left < 1) return;
        for (Player p : hub.world().getPlayers()) {
            p.showTitle(Title.title(
                Component.text(String.valueOf(left), TextColor.fromHexString(Msg.NUMBER)),
                deps.msg().plain("title.countdown-sub"),
                Title.Times.times(Duration.ZERO, Duration.ofMillis(1000), Duration.ZERO)));
            // The final second gets a different cue.
            Cues.countdown(p, left == 1);
        }
    }

    /** Publishes the results that are due for (re)sending until the proxy records them. */
    private void publishPending(long now) {
        for (Messages.MatchResult r : pending.due(now)) out.publish(r);
    }

    /**
     * Sends every non-admin in the hub who is not part of the match currently
     * being gathered back to the lobby.
     */
    private void sweepHub() {
        Roster roster = lifecycle.roster();
        ArenaStatus status = lifecycle.status();
        // Roster members are only kept in the hub while a match is being gathered; in every other
        // phase every non-admin is sent away.
        boolean accepting = status == ArenaStatus.RESERVED || status == ArenaStatus.COUNTDOWN;
        for (Player p : hub.world().getPlayers()) {
            if (p.hasPermission("arenanet.admin")) continue;
            boolean member = accepting && roster != null && roster.contains(p.getUniqueId());
            if (!member) sendToLobby(p.getUniqueId(), "Not part of this match");
        }
    }

    private void checkExit(ArenaStatus status, long now) {
        // The idle timer restarts whenever the arena is not draining or anyone is online, so only
        // a continuous empty stretch counts.
        if (status != ArenaStatus.DRAINING) { idleSince = -1; return; }
        if (!Bukkit.getOnlinePlayers().isEmpty()) { idleSince = -1; return; }
        if (idleSince < 0) idleSince = now;
        // An empty node delays for a few seconds; after an operator's stop
        // request it finishes promptly.
        long wait = lifecycle.stopRequested() ? 1_000 : DRAIN_IDLE_EXIT_MS;
        if (now - idleSince >= wait) {
            log.info("Drained and empty, shutting down");
            Bukkit.shutdown();
        }
    }

    // -- Phases ---------------------------------------------------------------

    private void startMatch() {
        MatchSession s = session;
        if (s == null) {
            // The start gate should prevent this; log instead of failing.
            log.severe("Countdown ended without a loaded match");
            return;
        }
        // The hub is closed before the session starts.
        hub.closeAll();
        s.start();

        List<Messages.TeamAssign> teams = assign == null || assign.teams() == null
            ? List.of() : assign.teams();
        out.publish(new Messages.MatchStarted(s.matchId(), network.serverId(), mode.id(),
            template.definition().name(), s.startedAtWall(), teams));

        for (Player p : s.world().getPlayers()) {
            p.showTitle(Title.title(deps.msg().plain("title.start"),
                deps.msg().plain("title.start-sub", Msg.text("map", template.definition().displayName())),
                Title.Times.times(Duration.ofMillis(200), Duration.ofMillis(2200), Duration.ofMillis(600))));
            Cues.start(p);
        }
    }

    /** Runs when the running phase ends for any reason. */
    public void endMatch(Outcome outcome) {
        MatchSession s = session;
        // matchEnded returns false once the running phase is already over, so a second call, for
        // example from the tick loop and forceEnd, does nothing.
        if (s == null || !lifecycle.matchEnded()) return; // already ending

        s.end(outcome);
        Messages.MatchResult result = ResultMapper.map(s.matchId(), network.serverId(),
            mode.id(), template.definition().name(), s.startedAtWall(), s.endedAtWall(),
            outcome, s.stats());
        // The result is only queued here; publishPending sends it on the next tick and resends it
        // until the proxy records it.
        pending.add(result, clock.getAsLong());
        metrics.matchFinished(outcome.reason().equals(Outcome.FORFEIT) ? "forfeit"
            : outcome.draw() ? "draw" : "win");
        // Wall times are in milliseconds, so a 125000 ms match is reported as 125.0 seconds.
        metrics.lastDuration((s.endedAtWall() - s.startedAtWall()) / 1000.0);
        announceResult(s, outcome);
        log.info("Match " + s.matchId() + " ended: winner " + outcome.winnerTeam()
            + " (" + outcome.reason() + ")");
    }

    private void announceResult(MatchSession s, Outcome outcome) {
        Msg msg = deps.msg();
        Component summary = Component.empty();
        for (int team : outcome.order()) {
            TeamColor c = TeamColor.byIndex(team).orElseThrow();
            TeamRuntime tr = s.team(team);
            // Rounded up so that a core with any health left, e.g. 0.3, shows as 1 rather than 0.
            int hp = tr == null ? 0 : (int) Math.ceil(tr.core().hp());
            summary = summary.append(msg.plain("result.line",
                Msg.num("place", outcome.placement().get(team)), Msg.team("team", c),
                Msg.num("hp", hp))).appendNewline();
        }

        for (Player p : s.world().getPlayers()) {
            PlayerState ps = s.player(p.getUniqueId());
            // A player with no state in the session never counts as a winner.
            boolean won = ps != null && ps.team().color().index() == outcome.winnerTeam();
            String key = outcome.draw() ? "title.draw"
                : won ? "title.victory" : "title.defeat";
            Component sub = outcome.draw()
                ? msg.plain("title.draw-sub")
                : outcome.winnerTeam() >= 0
                    ? msg.plain("title.result-sub", Msg.team("team",
                    TeamColor.byIndex(outcome.winnerTeam()).orElseThrow()))
                    : Component.empty();
            p.showTitle(Title.title(msg.plain(key), sub,
                Title.Times.times(Duration.ofMillis(200), Duration.ofMillis(4000), Duration.ofMillis(800))));
            p.sendMessage(msg.plain("result.header"));
            p.sendMessage(summary);
            if (ps != null) {
                p.sendMessage(msg.plain("result.personal",
                    Msg.num("kills", ps.stats().kills()), Msg.num("deaths", ps.stats().deaths()),
                    Msg.num("damage", ps.stats().coreDamage()), Msg.num("resources", ps.stats().resources())));
            }
            if (won) Cues.victory(p); else Cues.defeat(p);
            p.setAllowFlight(true);
            p.setInvulnerable(true);
            // Spectators are switched to adventure mode, which turns flight off, so flight is
            // allowed again afterwards.
            if (p.getGameMode() == org.bukkit.GameMode.SPECTATOR) {
                p.setGameMode(org.bukkit.GameMode.ADVENTURE);
                p.setAllowFlight(true);
            }
        }

        if (outcome.winnerTeam() >= 0) {
            TeamRuntime winner = s.team(outcome.winnerTeam());
            if (winner != null) launchFireworks(s.world(), winner);
        }
    }

    private void launchFireworks(World world, TeamRuntime winner) {
        // Adding 0.5 centres the fireworks on the core block, and they start 3 blocks above it.
        org.bukkit.Location base = winner.coreLocation().clone().add(0.5, 3, 0.5);
        for (int i = 0; i < 3; i++) {
            // The offsets -3, 0 and 3 place three fireworks in a row along the x axis.
            int offset = (i - 1) * 3;
            final org.bukkit.Location at = base.clone().add(offset, 0, 0);
            world.spawn(at, Firework.class, fw -> {
                FireworkMeta meta = fw.getFireworkMeta();
                meta.addEffect(FireworkEffect.builder()
                    .with(FireworkEffect.Type.BALL_LARGE)
                    .withColor(Color.fromRGB(winner.color().rgb()))
                    .withFade(Color.WHITE)
                    .flicker(true).build());
                meta.setPower(1);
                fw.setFireworkMeta(meta);
                // Not persistent, so a firework is not kept when its chunk is saved.
                fw.setPersistent(false);
            });
        }
    }

    private void beginReset() {
        // Each reset gets its own sequence; finishReset ignores any sequence that a later reset
        // has replaced.
        ResetSequence seq = new ResetSequence();
        this.reset = seq;
        MatchSession s = session;
        CompletableFuture<World> pendingLoad = loading;

        // Without a session, the world from a failed setup still has to be emptied.
        evacuate(s == null ? loadedWorld : s.world());
        seq.complete(ResetSequence.Step.EVACUATE_PLAYERS);

        if (s != null) s.close();
        this.session = null;
        kits.clear();
        seq.complete(ResetSequence.Step.RELEASE_SESSION);

        // Clearing loading makes a load callback that is still running treat its world as stale.
        loading = null;
        World world = loadedWorld;
        loadedWorld = null;
        worldReady = false;
        assign = null;
        template = null;
        mode = null;

        if (world != null) {
            destroyWorld(world, seq, 0);
        } else if (pendingLoad != null) {
            // A load was in flight when the reset started: its result is
            // discarded, but the world must not outlive the match.
            pendingLoad.whenCompleteAsync((w, e) -> {
                // Without a world, or with one the stale-load callback already unloaded, the
                // reset completes without a destroy step.
                if (w != null && Bukkit.getWorld(w.getName()) != null) destroyWorld(w, seq, 0);
                else finishReset(seq);
            }, r -> Bukkit.getScheduler().runTask(plugin, r));
        } else {
            finishReset(seq);
        }
    }

    private void destroyWorld(World world, ResetSequence seq, int attempt) {
        for (Player p : world.getPlayers()) p.teleport(hub.spawn());
        worlds.destroy(world).whenCompleteAsync((v, e) -> {
            // Up to five retries about one second apart, so six attempts in all, before the
            // failure is only logged.
            if (e != null && attempt < 5) {
                log.warning("World removal failed (" + e.getMessage() + "), retrying");
                Bukkit.getScheduler().runTaskLater(plugin, () -> {
                    // The world may already be gone despite the failure; only
                    // retry while it is still loaded.
                    if (Bukkit.getWorld(world.getName()) != null) destroyWorld(world, seq, attempt + 1);
                    else finishReset(seq);
                }, 20L);
                return;
            }
            if (e != null) log.severe("World " + world.getName() + " could not be removed: "
                + e.getMessage());
            // After the last attempt the steps are marked and the reset still finishes, so the
            // arena cannot get stuck in RESETTING.
            seq.complete(ResetSequence.Step.UNLOAD_WORLD);
            seq.complete(ResetSequence.Step.DELETE_WORLD_DIRECTORY);
            finishReset(seq);
        }, r -> Bukkit.getScheduler().runTask(plugin, r));
    }

    private void finishReset(ResetSequence seq) {
        if (reset != seq) return;
        // These steps are marked here as well for resets that had no world to destroy.
        seq.complete(ResetSequence.Step.UNLOAD_WORLD);
        seq.complete(ResetSequence.Step.DELETE_WORLD_DIRECTORY);
        seq.complete(ResetSequence.Step.REPORT_WAITING);
        // Only the latest reset moves the lifecycle on, so a late callback from an older reset
        // cannot end a newer one.
        lifecycle.resetFinished();
    }

    private void evacuate(World world) {
        // Copied into a new list so the match world's players can be added.
        List<Player> everybody = new ArrayList<>(hub.world().getPlayers());
        if (world != null) everybody.addAll(world.getPlayers());
        for (Player p : everybody) {
            p.setInvulnerable(false);
            p.setAllowFlight(false);
            p.setGameMode(org.bukkit.GameMode.ADVENTURE);
            p.getInventory().clear();
            p.teleport(hub.spawn());
            // Admins stay on this node in the hub; everyone else is sent to the lobby.
            if (!p.hasPermission("arenanet.admin")) {
                sendToLobby(p.getUniqueId(), "Match finished");
            } else {
                hub.welcome(p, false);
            }
        }
    }

    // -- Player routing --------------------------------------------------------

    /** Asks the network to send the player to the lobby. */
    public void sendToLobby(UUID id, String message) {
        out.publish(new Messages.PlayerSend(id, "lobby", message));
    }

    /** A player arrived on this node (connecting or switching servers). */
    public void onJoin(Player p) {
        UUID id = p.getUniqueId();
        ArenaStatus status = lifecycle.status();
        Roster roster = lifecycle.roster();
        boolean admin = p.hasPermission("arenanet.admin");
        boolean member = roster != null && roster.contains(id);

        switch (status) {
            case COUNTDOWN, RESERVED -> {
                if (member) {
                    lifecycle.playerArrived(id);
                    hub.welcome(p, true);
                    deps.msg().send(p, "chat.welcome");
                } else {
                    outsider(p, admin);
                }
            }
            case RUNNING -> {
                // A member may only rejoin a running match within the grace period and only while
                // a session exists.
                if (member && roster.mayRejoin(id, clock.getAsLong(), deps.settings().rejoinGraceSeconds() * 1000L)
                    && session != null) {
                    lifecycle.playerArrived(id);
                    session.playerJoined(p);
                    deps.msg().send(p, "chat.rejoined");
                } else {
                    outsider(p, admin);
                }
            }
            // Any other phase owns no world the player could enter safely.
            default -> outsider(p, admin);
        }
        // Player counts change on every join, so the new state is advertised at once.
        network.heartbeat().beatNow();
    }

    private void outsider(Player p, boolean admin) {
        if (admin) {
            hub.welcome(p, false);
            deps.msg().send(p, "chat.admin-welcome");
        } else {
            hub.welcome(p, false);
            deps.msg().send(p, "chat.not-in-match");
            sendToLobby(p.getUniqueId(), "Not part of this match");
        }
    }

    /** The player's connection closed. */
    public void onQuit(Player p) {
        lifecycle.playerLeft(p.getUniqueId());
        MatchSession s = session;
        if (s != null) s.playerQuit(p);
        hub.release(p);
        network.heartbeat().beatNow();
    }

    // -- Administration ---------------------------------------------------------

    /** Asks the lifecycle to start the match now. Returns whether the request was accepted. */
    public boolean forceStart() {
        return lifecycle.forceStart();
    }

    /**
     * Ends whatever phase is active: ends the running match, or cancels a
     * preparatory phase. Returns whether the request was accepted.
     */
    public boolean forceEnd() {
        ArenaStatus st = lifecycle.status();
        if (st == ArenaStatus.RUNNING && session != null) {
            endMatch(session.forcedOutcome(deps.settings().rejoinGraceSeconds() * 1000L));
            return true;
        }
        return lifecycle.cancel("admin");
    }

    public NetworkContext network() { return network; }
}
