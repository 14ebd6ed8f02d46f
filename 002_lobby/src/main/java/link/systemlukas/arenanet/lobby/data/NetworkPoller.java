/*
 * start() runs a polling loop that reschedules itself on one daemon thread, and pollSoon() adds
 * extra polls to the same thread, so polls never overlap. Each poll builds a new snapshot: server
 * counts from the registry, then one Redis session for queue stats, each player's party and queue,
 * daily-play flags and maintenance. Readers on any thread get the latest snapshot through the
 * volatile field; if a poll throws, the previous snapshot is kept but marked offline.
 */
package link.systemlukas.arenanet.lobby.data;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import link.systemlukas.arenanet.common.RedisBus;
import link.systemlukas.arenanet.common.ServerRegistry;
import link.systemlukas.arenanet.lobby.config.Settings;
import link.systemlukas.arenanet.lobby.gate.DailyRewardGate;
import link.systemlukas.arenanet.lobby.gate.StreakRewardsHook;
import link.systemlukas.arenanet.protocol.ArenaStatus;
import link.systemlukas.arenanet.protocol.Codec;
import link.systemlukas.arenanet.protocol.GameMode;
import link.systemlukas.arenanet.protocol.Keys;
import link.systemlukas.arenanet.protocol.Messages;
import link.systemlukas.arenanet.protocol.ServerRole;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

/**
 * Reads the network state from Redis off the main thread, every poll interval and soon after
 * {@link #pollSoon()}: heartbeats, queue stats, maintenance, and for the players on this server
 * their party, their queue and whether they played a match today (for the daily-reward gate).
 */
public final class NetworkPoller {

    /**
     * Arena statuses whose players count toward a mode's in-match total.
     */
    private static final Set<ArenaStatus> IN_MATCH =
            EnumSet.of(ArenaStatus.RESERVED, ArenaStatus.COUNTDOWN, ArenaStatus.RUNNING, ArenaStatus.ENDING);

    private final Plugin plugin;
    private final Settings settings;
    private final RedisBus bus;
    private final ServerRegistry registry;
    private final Set<UUID> online;
    private final DailyRewardGate gate;
    private final StreakRewardsHook streakRewards;
    /**
     * A single thread runs the polls in order, so only one poll writes the snapshot at a time; as
     * a daemon it cannot keep the JVM alive.
     */
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "arenanet-lobby-poller");
        t.setDaemon(true);
        return t;
    });
    /**
     * True while an extra poll is queued, so a burst of bus messages causes one poll, not many.
     */
    private final AtomicBoolean soon = new AtomicBoolean();
    private volatile NetworkSnapshot snapshot = NetworkSnapshot.EMPTY;

    public NetworkPoller(Plugin plugin, Settings settings, RedisBus bus, Set<UUID> online, DailyRewardGate gate,
                         StreakRewardsHook streakRewards) {
        this.plugin = plugin;
        this.settings = settings;
        this.bus = bus;
        this.registry = new ServerRegistry(bus);
        this.online = online;
        this.gate = gate;
        this.streakRewards = streakRewards;
    }

    public NetworkSnapshot snapshot() {
        return snapshot;
    }

    public void start() {
        executor.execute(this::loop);
    }

    /** Schedules one extra poll, unless one is already pending. */
    public void pollSoon() {
        if (soon.compareAndSet(false, true)) {
            executor.execute(() -> {
                // Cleared before polling, so a request that arrives during this poll queues
                // another one that sees the newer state.
                soon.set(false);
                poll();
            });
        }
    }

    public void stop() {
        // Interrupts a running poll and drops the queued ones, including the next loop run.
        executor.shutdownNow();
    }

    private void loop() {
        poll();
        // The delay counts from the end of a poll and the interval is read each time, so a reload
        // changes it from the next run on.
        executor.schedule(this::loop, settings.config().network().pollIntervalMs(), TimeUnit.MILLISECONDS);
    }

    private void poll() {
        try {
            snapshot = read();
        } catch (RuntimeException e) {
            // Any runtime failure, such as an unreachable Redis or a malformed value, keeps the
            // last numbers but marks them offline.
            snapshot = snapshot.offline();
        }
    }

    private NetworkSnapshot read() {
        int players = 0;
        int free = 0;
        int starting = 0;
        Map<String, Integer> inMatches = new HashMap<>();
        for (Messages.ServerState s : registry.allOrThrow()) {
            // Players are summed over servers of every role; the free, starting and in-match
            // counts look only at arenas.
            players += s.players();
            if (s.role() != ServerRole.ARENA) continue;
            if (s.status().assignable()) free++;
            if (s.status() == ArenaStatus.STARTING) starting++;
            if (s.mode() != null && IN_MATCH.contains(s.status())) inMatches.merge(s.mode(), s.players(), Integer::sum);
        }
        // A fixed copy of the concurrent set; players who join during the poll wait for the next
        // one.
        List<UUID> here = new ArrayList<>(online);
        LocalDate today = gate.today();
        // Only players whose entry the gate says needs a refresh get their played flag read.
        List<UUID> unchecked = here.stream().filter(gate::needsRefresh).toList();
        Map<String, Messages.QueueStats> queues = new HashMap<>();
        Map<UUID, PartyInfo> parties = new HashMap<>();
        Map<UUID, QueueTracker.Entry> queued = new HashMap<>();
        Map<String, String> maintenance = bus.withRedis(j -> {
            for (GameMode m : GameMode.ALL) {
                String json = j.get(Keys.queueStats(m.id()));
                Messages.QueueStats q = json == null ? null : Codec.decodeAs(json, Messages.QueueStats.class);
                if (q != null) queues.put(m.id(), q);
            }
            for (UUID id : here) {
                String partyId = j.get(Keys.partyOf(id));
                Map<String, String> party = partyId == null ? Map.of() : j.hgetAll(Keys.party(partyId));
                // The party id leads to a hash whose members are a comma-separated list of UUIDs;
                // a party missing its leader or members is left out.
                if (party.get("leader") != null && party.get("members") != null) {
                    parties.put(id, new PartyInfo(partyId, UUID.fromString(party.get("leader")),
                            Arrays.stream(party.get("members").split(",")).map(UUID::fromString).toList()));
                }
                String queue = j.get(Keys.queueOf(id));
                // Queue values look like mode|since: duo|12345 gives Entry("duo", 12345); bar > 0
                // skips both a missing bar and an empty mode, while a non-numeric time throws and
                // fails the whole poll.
                int bar = queue == null ? -1 : queue.indexOf('|');
                if (bar > 0) queued.put(id, new QueueTracker.Entry(queue.substring(0, bar), Long.parseLong(queue.substring(bar + 1))));
            }
            for (UUID id : unchecked) gate.applyRemote(id, today, j.exists(Keys.played(id, today)));
            return j.hgetAll(Keys.maintenance());
        });
        // Streak rewards are applied again on the main thread once new daily flags have been
        // stored.
        if (!unchecked.isEmpty()) Bukkit.getScheduler().runTask(plugin, streakRewards::applyAll);
        // An empty hash means there is no maintenance record; otherwise maintenance is enabled
        // only when the flag is exactly 1.
        Messages.Maintenance m = maintenance.isEmpty() ? null
                : new Messages.Maintenance("1".equals(maintenance.get("enabled")), maintenance.getOrDefault("reason", ""));
        // The maps are copied into immutable maps, so readers on other threads never see them
        // change.
        return new NetworkSnapshot(bus.connected(), players, free, starting, Map.copyOf(queues), Map.copyOf(inMatches), m,
                Map.copyOf(parties), Map.copyOf(queued));
    }
}
