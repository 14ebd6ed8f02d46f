package link.systemlukas.arenanet.game.lifecycle;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.LongSupplier;

import link.systemlukas.arenanet.protocol.ArenaStatus;
import link.systemlukas.arenanet.protocol.GameMode;

/**
 * The pure state machine for one match.
 *
 * <p>Given a sequence of events and a clock, it decides what state the arena is in. It holds no
 * server references; callers are told about changes through a {@link Listener}.
 *
 * <p>Phase deadlines are measured against the time the current state was entered, read from the
 * injected clock.
 */
public final class MatchLifecycle {

    /** The state transitions the rest of the system is allowed to make. */
    private static final Map<ArenaStatus, Set<ArenaStatus>> ALLOWED = new EnumMap<>(ArenaStatus.class);

    static {
        // DRAINING has no exit, and RUNNING can only go to ENDING, so a running match cannot be
        // cancelled.
        ALLOWED.put(ArenaStatus.STARTING, EnumSet.of(ArenaStatus.WAITING, ArenaStatus.DRAINING));
        ALLOWED.put(ArenaStatus.WAITING, EnumSet.of(ArenaStatus.RESERVED, ArenaStatus.DRAINING));
        ALLOWED.put(ArenaStatus.RESERVED, EnumSet.of(ArenaStatus.COUNTDOWN, ArenaStatus.RESETTING));
        ALLOWED.put(ArenaStatus.COUNTDOWN, EnumSet.of(ArenaStatus.RUNNING, ArenaStatus.RESETTING));
        ALLOWED.put(ArenaStatus.RUNNING, EnumSet.of(ArenaStatus.ENDING));
        ALLOWED.put(ArenaStatus.ENDING, EnumSet.of(ArenaStatus.RESETTING));
        ALLOWED.put(ArenaStatus.RESETTING, EnumSet.of(ArenaStatus.WAITING, ArenaStatus.DRAINING));
        // Every status needs an entry, since allowed() uses the lookup without a null check.
        ALLOWED.put(ArenaStatus.DRAINING, EnumSet.noneOf(ArenaStatus.class));
    }

    /** Phase durations in milliseconds. */
    public record Timings(long rosterTimeoutMs, long countdownMs, long endingMs) {
        public Timings {
            // Zero is rejected because remainingMs() reads a limit of 0 as "no deadline".
            if (rosterTimeoutMs <= 0 || countdownMs <= 0 || endingMs <= 0) {
                throw new IllegalArgumentException("timings must be positive");
            }
        }

        public static Timings defaults() {
            // 30 s to gather the roster, 10 s of countdown, 15 s of ending.
            return new Timings(30000L, 10000L, 15000L);
        }
    }

    /** Notified on every state change and on cancellation. */
    public interface Listener {
        void transitioned(ArenaStatus from, ArenaStatus to);

        void cancelled(String matchId, String reason);
    }

    private final LongSupplier clock;
    private final Timings timings;
    private final Listener listener;

    private ArenaStatus status = ArenaStatus.STARTING;
    private long since;
    private String matchId;
    private Roster roster;
    private boolean drainRequested;
    private boolean stopRequested;
    private boolean forced;
    /** Must return {@code true} before a countdown may end. Open by default. */
    private BooleanSupplier startGate = () -> true;

    public MatchLifecycle(LongSupplier clock, Timings timings, Listener listener) {
        this.clock = clock;
        this.timings = timings;
        this.listener = listener;
        // The STARTING phase is timed from construction.
        this.since = clock.getAsLong();
    }

    // --- queries ---

    public synchronized ArenaStatus status() { return status; }

    public synchronized String matchId() { return matchId; }

    public synchronized Roster roster() { return roster; }

    public synchronized long inStateMs() { return clock.getAsLong() - since; }

    public synchronized boolean stopRequested() { return stopRequested; }

    public synchronized boolean drainRequested() { return drainRequested; }

    /** Milliseconds left in the current phase, or 0 where there is no deadline. */
    public synchronized long remainingMs() {
        long limit = switch (status) {
            case RESERVED -> timings.rosterTimeoutMs();
            case COUNTDOWN -> timings.countdownMs();
            case ENDING -> timings.endingMs();
            default -> 0;
        };
        // E.g. countdown 10000 ms with 7500 ms spent → 2500; once past the deadline it stays at 0.
        return limit == 0 ? 0 : Math.max(0, limit - inStateMs());
    }

    /**
     * Installs the gate the countdown must pass before it may end. It is asked every tick once
     * the countdown time is up.
     */
    public synchronized void startGate(BooleanSupplier gate) { this.startGate = gate; }

    /**
     * {@code STARTING} → {@code WAITING}, or straight to {@code DRAINING} if a drain was already
     * requested.
     */
    public synchronized boolean ready() {
        if (status != ArenaStatus.STARTING) return false;
        // A drain requested before startup skips WAITING entirely.
        return move(drainRequested ? ArenaStatus.DRAINING : ArenaStatus.WAITING);
    }

    // --- WAITING ---

    public synchronized boolean reserve(String id, Roster newRoster) {
        // newRoster must not be null. Forced is cleared so one match's force-start does not carry
        // into the next.
        if (status != ArenaStatus.WAITING || id == null || newRoster.size() == 0) return false;
        this.matchId = id;
        this.roster = newRoster;
        this.forced = false;
        return move(ArenaStatus.RESERVED);
    }

    /** A player has connected. Whether they belong is the caller's job to check. */
    public synchronized void playerArrived(UUID player) {
        // Arrivals and departures before a reservation are ignored.
        if (roster != null) roster.arrived(player);
    }

    public synchronized void playerLeft(UUID player) {
        if (roster != null) roster.left(player, clock.getAsLong());
    }

    // --- RESERVED ---

    /** Starts the countdown with whoever is present; the countdown then ignores missing teams. */
    public synchronized boolean forceStart() {
        // Forced makes the COUNTDOWN tick skip its two-team check.
        if (status != ArenaStatus.RESERVED || roster == null || roster.presentCount() < 1) return false;
        forced = true;
        return move(ArenaStatus.COUNTDOWN);
    }

    public synchronized boolean cancel(String reason) {
        if (status != ArenaStatus.RESERVED && status != ArenaStatus.COUNTDOWN) return false;
        // The listener hears of the cancellation before the move, while matchId is still set.
        listener.cancelled(matchId, reason);
        return move(ArenaStatus.RESETTING);
    }

    // --- RUNNING / ENDING ---

    /** {@code RUNNING} → {@code ENDING}. */
    public synchronized boolean matchEnded() {
        // Short-circuits, so move() is only tried from RUNNING.
        return status == ArenaStatus.RUNNING && move(ArenaStatus.ENDING);
    }

    /** Reset is done: clears the match and goes to {@code WAITING}, or {@code DRAINING} if requested. */
    public synchronized boolean resetFinished() {
        if (status != ArenaStatus.RESETTING) return false;
        // Cleared before the move, so the listener already sees no match.
        this.matchId = null;
        this.roster = null;
        return move(drainRequested ? ArenaStatus.DRAINING : ArenaStatus.WAITING);
    }

    // --- drain / stop ---

    /**
     * Stops accepting new work without touching anything already in progress.
     *
     * <p>Moves to {@code DRAINING} right away only from {@code WAITING}; returns {@code false} if
     * the arena is already draining.
     */
    public synchronized boolean drain() {
        // The flag is kept even when no move is possible now; ready() and resetFinished() honour
        // it later. Returning true there means accepted but deferred.
        drainRequested = true;
        if (status == ArenaStatus.WAITING) return move(ArenaStatus.DRAINING);
        return status != ArenaStatus.DRAINING;
    }

    /** Marks a stop as requested and drains. */
    public synchronized boolean stop() {
        stopRequested = true;
        return drain();
    }

    // --- the single clock ---

    /** Advances time-based transitions. */
    public synchronized void tick() {
        switch (status) {
            case RESERVED -> {
                // The roster is non-null here: RESERVED is entered only through reserve(), and the
                // roster is cleared only in RESETTING.
                if (roster.complete()) {
                    move(ArenaStatus.COUNTDOWN);
                } else if (inStateMs() >= timings.rosterTimeoutMs()) {
                    // Timed out: start with who is here if the roster allows it, otherwise cancel.
                    if (roster.startable()) move(ArenaStatus.COUNTDOWN);
                    else cancel("roster-timeout");
                }
            }
            case COUNTDOWN -> {
                // A closed start gate holds the countdown past its time for as long as the gate
                // stays closed and teams remain.
                if (!forced && roster.teamsPresent() < 2) {
                    cancel("players-left");
                } else if (inStateMs() >= timings.countdownMs() && startGate.getAsBoolean()) {
                    move(ArenaStatus.RUNNING);
                }
            }
            case ENDING -> {
                if (inStateMs() >= timings.endingMs()) move(ArenaStatus.RESETTING);
            }
            default -> {
                // No deadline in the other states.
            }
        }
    }

    // --- internals ---

    private boolean move(ArenaStatus to) {
        // A refused move changes nothing: no state, no timestamp, no notification.
        if (!allowed(status, to)) return false;
        ArenaStatus from = status;
        status = to;
        // Resetting since on every move makes each phase deadline count from entry into that
        // phase.
        since = clock.getAsLong();
        // The listener runs while this object's lock is held.
        listener.transitioned(from, to);
        return true;
    }

    /** Whether the transition table allows {@code from} → {@code to}. */
    public static boolean allowed(ArenaStatus from, ArenaStatus to) {
        // Not synchronized: the table is filled once in the static block and not changed
        // afterwards.
        return ALLOWED.get(from).contains(to);
    }

    public synchronized GameMode mode() {
        return roster == null ? null : roster.mode();
    }
}
