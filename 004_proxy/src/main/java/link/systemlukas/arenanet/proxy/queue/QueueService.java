/*
 * Runs proxy-side matchmaking: each public entry point only schedules work on the executor, and
 * the private methods it runs there change the ticket book, the pending-join set, arena
 * reservations and the assignment tracker. Each tick fails overdue assignments, announces pause or
 * resume changes, builds and publishes matches unless maintenance is on or Redis is down,
 * publishes per-mode stats into a new snapshot, and re-mirrors membership once a minute. A join
 * has two steps: members are held in the pending set while ratings load, then the group is checked
 * again and the ticket is added. A failed assignment is reported, its players are sent off the
 * arena, and each ticket is re-queued whole or dropped whole. queuedView is updated alongside
 * every ticket-book add and remove, so isQueued can answer on any thread.
 */
package link.systemlukas.arenanet.proxy.queue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;
import java.util.function.Function;
import java.util.function.LongSupplier;
import java.util.function.Predicate;
import java.util.function.Supplier;

import link.systemlukas.arenanet.common.match.MatchPlan;
import link.systemlukas.arenanet.common.match.Matchmaker;
import link.systemlukas.arenanet.common.match.Ticket;
import link.systemlukas.arenanet.protocol.GameMode;
import link.systemlukas.arenanet.protocol.Message;
import link.systemlukas.arenanet.protocol.Messages;
import link.systemlukas.arenanet.protocol.ServerRole;
import link.systemlukas.arenanet.proxy.config.ProxyConfig;
import link.systemlukas.arenanet.proxy.party.PartyManager;

/**
 * The matchmaking core.
 *
 * <p>Owns the {@link TicketBook} and the queue rules: eligibility, arena reservations, the confirmation
 * deadline and re-queueing after a failed assignment.
 *
 * <p>{@link TicketBook} is the matchmaking queue a match is built from, while {@link #queuedView} is the
 * membership answered by {@link #isQueued} from any thread.
 *
 * <p>All other state is touched only on {@link Dependencies#executor()}; inbound events and the tick are
 * marshalled onto it, which is why plain maps are enough.
 */
public final class QueueService {

    /** Everything the service works with. */
    public record Dependencies(
            Supplier<ProxyConfig.Queue> config,
            LongSupplier clock,
            Executor executor,
            PlayerGateway players,
            EloProvider elo,
            Supplier<List<Messages.ServerState>> registry,
            Predicate<Message> publisher,
            QueueMirror mirror,
            Function<UUID, Optional<PartyManager.Party>> parties,
            MaintenanceState maintenance,
            BooleanSupplier redisUp,
            QueueMetrics metrics,
            Function<String, String> reasonText) {
    }

    /** Immutable, so it can be read from any thread without a lock. Replaced whole on every tick. */
    public record Snapshot(
            Map<String, Messages.QueueStats> stats,
            int queuedPlayers,
            int pendingAssignments,
            int arenasHeld) {

        /**
         * Used until the first tick publishes, so snapshot() never returns null.
         */
        static Snapshot empty() {
            return new Snapshot(Map.of(), 0, 0, 0);
        }
    }

    private final Dependencies d;
    /**
     * Not thread-safe, so it is only touched by tasks running on the executor.
     */
    private final TicketBook book = new TicketBook();
    private final ArenaReservations reservations;
    private final AssignmentTracker tracker;
    /**
     * Players whose rating lookup is still in flight. Join, party-member and leave checks treat
     * them as busy, and finishJoin clears them whatever the outcome.
     */
    private final Set<UUID> joining = new HashSet<>();

    /** The players in {@link #book}, readable from any thread for {@link #isQueued}. */
    private final Set<UUID> queuedView = ConcurrentHashMap.newKeySet();

    /**
     * Maintenance flag seen by the previous tick, so pause and resume notices go out only when the
     * flag changes.
     */
    private final AtomicBoolean wasPaused = new AtomicBoolean();

    /**
     * Volatile so other threads see each snapshot that a tick swaps in whole.
     */
    private volatile Snapshot snapshot = Snapshot.empty();

    /** Last time queue membership was re-mirrored. */
    private long lastMirrorRefresh;

    /**
     * One minute between full mirror refreshes.
     */
    private static final long MIRROR_REFRESH_MILLIS = 60_000L;

    public QueueService(Dependencies deps) {
        this.d = deps;
        this.reservations = new ArenaReservations();
        this.tracker = new AssignmentTracker();
    }

    // ----- inbound ------------------------------------------------------------------------------------

    public void join(UUID player, GameMode mode) {
        // Returns at once; the player hears the outcome later through the gateway.
        d.executor().execute(() -> doJoin(player, mode));
    }

    public void leave(UUID player) {
        d.executor().execute(() -> doLeave(player));
    }

    public void status(UUID player) {
        d.executor().execute(() -> doStatus(player));
    }

    /** Drops the player's ticket; the other members of that ticket are told. */
    public void playerQuit(UUID player) {
        d.executor().execute(() -> {
            // If this player's rating lookup is still pending, finishJoin later finds them offline
            // and creates no ticket.
            joining.remove(player);
            // The whole ticket goes, so party members lose their place too; only they are told,
            // the quitter is not.
            book.removeByPlayer(player).ifPresent(e -> {
                dropTicket(e);
                for (Ticket.Member m : e.ticket().members()) {
                    if (!m.uuid().equals(player)) d.players().tell(m.uuid(), "queue.party-changed");
                }
            });
        });
    }

    /**
     * Drops a party's ticket when its membership changes. Creation and leadership changes leave the ticket
     * alone.
     */
    public void partyChanged(PartyManager.Event event) {
        // Filtered on the caller's thread, so creation and leader events never reach the executor.
        if (event.op() == PartyManager.Op.CREATED || event.op() == PartyManager.Op.LEADER) return;
        d.executor().execute(() -> {
            for (UUID p : affected(event)) {
                Optional<TicketBook.Entry> e = book.byPlayer(p);
                // The ticket is dropped only if it belongs to the event's party, so a player
                // queued solo or with another party is untouched.
                if (e.isPresent() && event.party().id().equals(e.get().partyId())) {
                    book.remove(e.get().ticket().id());
                    dropTicket(e.get());
                    for (Ticket.Member m : e.get().ticket().members()) {
                        d.players().tell(m.uuid(), "queue.party-changed");
                    }
                    // All affected players share that party ticket, so the first match is enough.
                    return; // one ticket, whoever triggered it
                }
            }
        });
    }

    /**
     * Adds the acting player to the current members, e.g. party {A,B} after C left gives {A,B,C},
     * so the leaver's old party ticket is still found.
     */
    private static Set<UUID> affected(PartyManager.Event event) {
        Set<UUID> out = new HashSet<>(event.party().members());
        out.add(event.player());
        return out;
    }

    /** The arena cancelled a match; its tickets are re-queued where possible. */
    public void matchCancelled(Messages.MatchCancelled m) {
        d.executor().execute(() -> {
            // A null reason becomes "unknown"; only a non-null Failure from the tracker is acted
            // on.
            AssignmentTracker.Failure f = tracker.cancelled(m.matchId(), m.reason() == null ? "unknown" : m.reason());
            if (f != null) fail(f, false); // arena-originated, so it is not published back
        });
    }

    /** The arena confirmed that the match started. */
    public void matchStarted(String matchId) {
        d.executor().execute(() -> tracker.started(matchId));
    }

    // ----- the one tick -------------------------------------------------------------------------------

    public void tick() {
        d.executor().execute(this::doTick);
    }

    private void doTick() {
        // Clock, config and registry are read once, so every step of this tick sees the same
        // values.
        long now = d.clock().getAsLong();
        ProxyConfig.Queue cfg = d.config().get();
        List<Messages.ServerState> registry = d.registry().get();
        Map<String, Messages.ServerState> byId = new HashMap<>();
        // Index by server id; if an id appears twice, the later entry wins.
        registry.forEach(s -> byId.put(s.id(), s));

        // 1. deadlines first
        for (AssignmentTracker.Failure f : tracker.evaluate(byId, now, cfg.assignConfirmMillis())) {
            // Deadlines run before matchmaking so a timed-out arena's tickets are back in the
            // book, and its reservation state updated, before new plans are built.
            fail(f, /*decidedHere*/ true);
        }

        // 2. maintenance or a Redis outage only stops new assignments
        boolean maintenance = d.maintenance().enabled();
        // getAndSet returns the previous flag and stores the current one, e.g. false then true
        // sends queue.paused to each queued member once.
        if (maintenance != wasPaused.getAndSet(maintenance)) {
            for (TicketBook.Entry e : book.all()) {
                for (Ticket.Member m : e.ticket().members()) {
                    d.players().tell(m.uuid(), maintenance ? "queue.paused" : "queue.resumed");
                }
            }
        }
        // A Redis outage skips matchmaking silently; tickets stay queued and players are not told.
        if (!maintenance && d.redisUp().getAsBoolean()) matchmake(cfg, registry, now);

        // 3. publish: one packet per mode, empty ones included
        publishStats(now);

        // 4. re-mirror membership periodically
        if (now - lastMirrorRefresh >= MIRROR_REFRESH_MILLIS) {
            lastMirrorRefresh = now;
            for (TicketBook.Entry e : book.all()) {
                // Sends each ticket's original enqueue time, so the mirror keeps true wait times.
                d.mirror().queued(e.ticket().members().stream().map(Ticket.Member::uuid).toList(),
                        e.mode().id(), e.ticket().enqueuedAt());
            }
        }
    }

    private void matchmake(ProxyConfig.Queue cfg, List<Messages.ServerState> registry, long now) {
        // Built fresh each tick from the current config, so matchmaker setting changes apply on
        // the next tick.
        Matchmaker matchmaker = new Matchmaker(cfg.matchmaker());
        for (GameMode mode : GameMode.ALL) {
            List<MatchPlan> plans = matchmaker.build(mode, book.tickets(mode), now);
            for (MatchPlan plan : plans) {
                Optional<Messages.ServerState> arena = reservations.pick(registry, now, cfg.assignHoldMillis());
                // Returning ends the whole pass, so modes later in GameMode.ALL wait for the next
                // tick.
                if (arena.isEmpty()) return; // every arena is busy: stop
                // A failed publish also ends the pass; the plan's tickets are still in the book
                // and are tried again next tick.
                if (!assign(plan, arena.get(), now)) return;
            }
        }
    }

    /** @return whether the assignment was published. */
    private boolean assign(MatchPlan plan, Messages.ServerState arena, long now) {
        PlayerGateway gw = d.players();
        // A fresh random id per match keys the tracker and the cancel messages.
        String matchId = UUID.randomUUID().toString();

        List<Messages.TeamAssign> teams = new ArrayList<>();
        long waitSum = 0; int count = 0;
        for (int i = 0; i < plan.teams().size(); i++) {
            List<Messages.PlayerRef> refs = new ArrayList<>();
            for (Ticket t : plan.teams().get(i)) {
                for (Ticket.Member m : t.members()) {
                    // Unknown names fall back to "Player".
                    refs.add(new Messages.PlayerRef(m.uuid(), gw.nameOf(m.uuid()).orElse("Player"), m.elo()));
                    // Counted per member, so a party weighs by its size, e.g. a pair waiting 10 s
                    // and a solo waiting 4 s give (10+10+4)/3 = 8 s.
                    waitSum += Math.max(0, now - t.enqueuedAt());
                    count++;
                }
            }
            teams.add(new Messages.TeamAssign(i, refs));
        }

        // count is 0 only for a plan with no members, which reports an average wait of 0.
        Messages.MatchAssign msg = new Messages.MatchAssign(matchId, arena.id(), plan.mode().id(),
                plan.mode().teamSize(), teams, count == 0 ? 0 : waitSum / count);

        // Reserve only once it has been published.
        if (!d.publisher().test(msg)) return false;
        // Reached only after publishing succeeded, so a failed publish leaves the arena unreserved
        // and the tickets queued.
        reservations.take(arena.id(), now);
        book.removeAll(plan.tickets());
        // Starts the confirmation deadline that doTick checks via tracker.evaluate.
        tracker.add(matchId, arena.id(), plan.mode().id(), plan.tickets(), now);
        d.metrics().assigned();

        List<UUID> all = new ArrayList<>();
        for (Ticket t : plan.tickets()) {
            // Recorded once per ticket, unlike the per-member average sent in the message.
            d.metrics().waited(now - t.enqueuedAt());
            for (Ticket.Member m : t.members()) all.add(m.uuid());
        }
        // Cleared here because book.removeAll does not touch queuedView or the mirror.
        queuedView.removeAll(all);
        d.mirror().unqueued(all);
        for (UUID p : all) {
            gw.tell(p, "queue.match-found", "arena", arena.id());
            gw.cue(p, PlayerGateway.Cue.SUCCESS);
            // Players are told and cued before the transfer is started.
            gw.connect(p, arena.id());
        }
        return true;
    }

    // ----- failure: report once, then re-queue whoever survives ---------------------------------------

    private void fail(AssignmentTracker.Failure failure, boolean decidedHere) {
        AssignmentTracker.Assignment a = failure.assignment();
        PlayerGateway gw = d.players();
        long now = d.clock().getAsLong();
        // Counted for every failure, whether decided here or by the arena.
        d.metrics().cancelled();
        if (decidedHere) {
            // Only failures decided here are published; an arena's own cancellation is not echoed
            // back to it.
            d.publisher().test(new Messages.MatchCancelled(a.matchId(), a.arenaId(), failure.reason()));
        }
        // An arena that never confirmed is held back as suspect for a while.
        if (AssignmentTracker.NO_CONFIRMATION.equals(failure.reason())) {
            // Only the no-confirmation reason marks the arena suspect, for suspectArenaMillis from
            // now.
            reservations.markSuspect(a.arenaId(), now, d.config().get().suspectArenaMillis());
        }

        // An unknown mode id gives null, which makes every ticket below invalid, so all are
        // dropped.
        GameMode mode = GameMode.find(a.modeId()).orElse(null);
        String reasonText = d.reasonText().apply(failure.reason());
        int requeued = 0;

        for (Ticket t : a.tickets()) {
            List<UUID> members = t.members().stream().map(Ticket.Member::uuid).toList();
            // Everyone still on the failed arena goes back to a lobby.
            for (UUID m : members) {
                // Only members who are online and still on the failed arena are moved; everyone
                // else stays where they are.
                if (gw.online(m) && gw.serverOf(m).filter(a.arenaId()::equals).isPresent()) gw.connectToLobby(m);
            }

            // Validate the whole ticket before re-queueing any of it.
            String partyId = null;
            // The whole ticket is judged at once, so one offline member drops everyone on it.
            boolean valid = mode != null && members.stream().allMatch(gw::online) && !d.maintenance().enabled();
            // A multi-member ticket needs a party, found through its first member, with exactly
            // the same members, e.g. ticket {A,B} against party {A,B,C} is dropped.
            if (valid && members.size() > 1) {
                Optional<PartyManager.Party> party = d.parties().apply(members.get(0));
                valid = party.isPresent()
                        && new HashSet<>(party.get().members()).equals(new HashSet<>(members));
                partyId = party.map(PartyManager.Party::id).orElse(null);
            }
            // add refuses if any member has queued again meanwhile. The original enqueuedAt is
            // kept, so a re-queued ticket keeps its wait time.
            if (valid && book.add(t, mode, partyId)) {
                queuedView.addAll(members);
                d.mirror().queued(members, mode.id(), t.enqueuedAt());
                members.forEach(m -> gw.tell(m, "queue.cancelled", "reason", reasonText));
                requeued++;
            } else {
                // Offline members of a dropped ticket are not messaged.
                members.stream().filter(gw::online).forEach(m -> gw.tell(m, "queue.dropped", "reason", reasonText));
            }
        }
        d.metrics().requeued(requeued);
    }

    // ----- join, leave, status ------------------------------------------------------------------------

    private boolean onArena(UUID player) {
        // A player with no known server, or on a server missing from the registry, counts as not
        // on an arena.
        Optional<String> server = d.players().serverOf(player);
        if (server.isEmpty()) return false;
        for (Messages.ServerState s : d.registry().get()) {
            if (s.id().equals(server.get())) return s.role() == ServerRole.ARENA;
        }
        return false;
    }

    private void doJoin(UUID player, GameMode mode) {
        PlayerGateway gw = d.players();
        // Offline joins are ignored without a message.
        if (!gw.online(player)) return;
        if (d.maintenance().enabled()) {
            gw.tell(player, "queue.maintenance");
            return;
        }
        if (!d.redisUp().getAsBoolean()) {
            gw.tell(player, "queue.unavailable");
            return;
        }
        // A pending join counts as queued, so a second request during the lookup is refused.
        if (book.isQueued(player) || joining.contains(player)) {
            gw.tell(player, "queue.already");
            return;
        }
        // Nobody standing on an arena may queue, neither the player nor any party member.
        if (onArena(player)) {
            gw.tell(player, "queue.on-arena");
            return;
        }
        // A party of one is treated as a solo join.
        Optional<PartyManager.Party> party = d.parties().apply(player)
                .filter(p -> p.members().size() > 1);

        List<UUID> members;
        if (party.isPresent()) {
            PartyManager.Party p = party.get();
            if (!p.leader().equals(player)) {
                gw.tell(player, "queue.leader-only");
                return;
            }
            // A party larger than the mode's team size is refused outright.
            if (p.members().size() > mode.teamSize()) {
                // Refuse rather than fall back to solo.
                gw.tell(player, "queue.party-too-large", "size", Integer.toString(p.members().size()),
                        "mode", mode.id(), "max", Integer.toString(mode.teamSize()));
                return;
            }
            // The first busy or arena-bound member found is reported to the leader, and nobody is
            // queued.
            for (UUID m : p.members()) {
                if (book.isQueued(m) || joining.contains(m)) {
                    gw.tell(player, "queue.member-queued", "name", gw.nameOf(m).orElse("?"));
                    return;
                }
                if (onArena(m)) {
                    gw.tell(player, "queue.on-arena");
                    return;
                }
            }
            members = p.members();
        } else {
            members = List.of(player);
        }

        // Members are reserved in joining before the asynchronous lookup, blocking duplicate joins
        // until finishJoin runs.
        joining.addAll(members);
        String partyId = party.map(PartyManager.Party::id).orElse(null);
        // The copy is what finishJoin compares against. A failed lookup or null result gives an
        // empty map, so each member gets the default rating, and completion runs on the executor.
        List<UUID> snapshotMembers = List.copyOf(members);

        // The ticket is created once ratings are loaded; until then the members are held in joining.
        d.elo().lookup(mode, snapshotMembers).whenCompleteAsync((elos, error) -> finishJoin(
                player, mode, snapshotMembers, partyId, error == null && elos != null ? elos : Map.of()),
                d.executor());
    }

    private void finishJoin(UUID player, GameMode mode, List<UUID> members, String partyId, Map<UUID, Integer> elos) {
        PlayerGateway gw = d.players();
        // Cleared first, so even an abandoned join frees its members.
        joining.removeAll(members);
        // Maintenance or any member going offline during the lookup ends the join without a
        // message.
        if (d.maintenance().enabled() || !members.stream().allMatch(gw::online)) return;

        // Re-check the live group. It may have changed while the ELO load was in flight.
        Optional<PartyManager.Party> party = d.parties().apply(player).filter(p -> p.members().size() > 1);
        // A solo join needs the player still to have no party of two or more; a party join needs
        // the same party id and exactly the same member set.
        boolean partyIntact = partyId == null
                ? party.isEmpty()
                : party.isPresent() && party.get().id().equals(partyId)
                && new HashSet<>(party.get().members()).equals(new HashSet<>(members));
        if (!partyIntact) return;

        List<Ticket.Member> ticketMembers = new ArrayList<>();
        for (UUID m : members) {
            // Members missing from the lookup result get CachedEloProvider.DEFAULT_ELO.
            ticketMembers.add(new Ticket.Member(m, elos.getOrDefault(m, CachedEloProvider.DEFAULT_ELO)));
        }
        long now = d.clock().getAsLong();
        // Wait time starts when the ticket is created, not when the join was requested.
        Ticket ticket = new Ticket(UUID.randomUUID().toString(), ticketMembers, now);
        // Fails if another path queued one of the members meanwhile.
        if (!book.add(ticket, mode, partyId)) {
            gw.tell(player, "queue.already");
            return;
        }

        queuedView.addAll(members);
        d.mirror().queued(members, mode.id(), now);
        for (UUID m : members) {
            gw.cue(m, PlayerGateway.Cue.CLICK);
            if (members.size() > 1) gw.tell(m, "queue.joined-party", "size", Integer.toString(members.size()), "mode", mode.id());
            else gw.tell(m, "queue.joined", "mode", mode.id());
        }
    }

    private void doLeave(UUID player) {
        PlayerGateway gw = d.players();
        Optional<TicketBook.Entry> entry = book.byPlayer(player);
        if (entry.isEmpty()) {
            // A player whose join is still pending is told queue.already, as leave cannot cancel a
            // pending join.
            gw.tell(player, joining.contains(player) ? "queue.already" : "queue.not-queued");
            return;
        }
        Ticket t = entry.get().ticket();
        // Only the leader takes the party out, and the whole party.
        if (t.size() > 1) {
            Optional<PartyManager.Party> party = d.parties().apply(player);
            if (party.isPresent() && !party.get().leader().equals(player)) {
                gw.tell(player, "queue.leader-only");
                return;
            }
        }
        // The whole ticket is removed, so every member leaves the queue together.
        book.remove(t.id());
        dropTicket(entry.get());
        for (Ticket.Member m : t.members()) {
            if (m.uuid().equals(player)) gw.tell(m.uuid(), "queue.left");
            else gw.tell(m.uuid(), "queue.left-party", "name", gw.nameOf(player).orElse("?"));
        }
    }

    private void doStatus(UUID player) {
        PlayerGateway gw = d.players();
        Optional<TicketBook.Entry> entry = book.byPlayer(player);
        if (entry.isEmpty()) {
            gw.tell(player, "queue.status-idle");
            return;
        }
        long now = d.clock().getAsLong();
        // Clamped so a clock running behind the enqueue time shows zero.
        long waited = Math.max(0, now - entry.get().ticket().enqueuedAt());
        double window = d.config().get().matchmaker().windowFor(waited);
        // Waited is whole seconds, e.g. 65 432 ms shows "65"; an infinite window shows "open", and
        // a finite one is truncated, e.g. 150.7 shows "+-150".
        gw.tell(player, "queue.status",
                "mode", entry.get().mode().id(),
                "waited", Long.toString(waited / 1000),
                "players", Integer.toString(book.stats(entry.get().mode(), now).players()),
                "window", Double.isInfinite(window) ? "open" : "+-" + (int) window);
    }

    /** Remove a ticket's members from the queued view and the mirror. */
    private void dropTicket(TicketBook.Entry e) {
        // Does not remove from the book; callers do that themselves before or after calling it.
        List<UUID> ids = e.ticket().members().stream().map(Ticket.Member::uuid).toList();
        queuedView.removeAll(ids);
        d.mirror().unqueued(ids);
    }

    /** Publishes stats for every mode, empty ones included, and refreshes the snapshot. */
    private void publishStats(long now) {
        Map<String, Messages.QueueStats> all = new HashMap<>();
        for (GameMode mode : GameMode.ALL) {
            Messages.QueueStats s = book.stats(mode, now);
            all.put(mode.id(), s);
            d.mirror().stats(s);
            // The publish result is ignored; stats are sent again every tick.
            d.publisher().test(s); // a transient failure is retried next tick; this is ephemeral
        }
        // Built after all modes are counted and held as an immutable copy, so readers never see a
        // half-built snapshot.
        snapshot = new Snapshot(Map.copyOf(all), book.players(), tracker.pendingCount(), reservations.takenCount());
    }

    public boolean isQueued(UUID player) {
        // Players whose join is still pending are not reported as queued.
        return queuedView.contains(player);
    }

    public Snapshot snapshot() {
        return snapshot;
    }

    public QueueMetrics metrics() {
        return d.metrics();
    }
}
