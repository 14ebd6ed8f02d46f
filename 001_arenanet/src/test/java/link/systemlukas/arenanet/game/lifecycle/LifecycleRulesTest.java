/*
 * Drives MatchLifecycle with a clock and a world-ready flag that the tests move by hand, and
 * records every transition and cancel reason the listener hears. Each lifecycle test reserves a
 * four-player duo roster, lets some players arrive, then calls after(), which moves the clock and
 * ticks once. The last test checks how PendingResults spaces resends and when it drops a result.
 */
package link.systemlukas.arenanet.game.lifecycle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import link.systemlukas.arenanet.protocol.ArenaStatus;
import link.systemlukas.arenanet.protocol.GameMode;
import link.systemlukas.arenanet.protocol.Messages;

import org.junit.jupiter.api.Test;

/** The match lifecycle's timed branches and drain, and results resent until too old, where GameJobsIT does not go. */
class LifecycleRulesTest {

    /**
     * Read by the clock supplier, so the lifecycle sees time move only when after() moves it.
     */
    private long now;
    /**
     * Read through the start gate; while it is false a finished countdown stays in COUNTDOWN.
     */
    private boolean worldReady;
    private final List<String> heard = new ArrayList<>();
    /**
     * All three timings are 1000 ms, so each after(1_000) below lands exactly on the next timed
     * boundary.
     */
    private final MatchLifecycle life = new MatchLifecycle(() -> now, new MatchLifecycle.Timings(1_000, 1_000, 1_000),
            new MatchLifecycle.Listener() {
                @Override
                public void transitioned(ArenaStatus from, ArenaStatus to) {
                    heard.add(to.name());
                }

                @Override
                public void cancelled(String matchId, String reason) {
                    heard.add(reason);
                }
            });
    private final UUID a1 = UUID.randomUUID();
    private final UUID a2 = UUID.randomUUID();
    private final UUID b1 = UUID.randomUUID();

    /**
     * ready() makes the first transition, so every heard list starts with WAITING.
     */
    LifecycleRulesTest() {
        life.startGate(() -> worldReady);
        life.ready();
    }

    private void reserve(UUID... present) {
        // Two players per team, the fourth a random id, so arriving with a1 and b1 leaves the
        // roster incomplete but with both teams present.
        life.reserve("m", new Roster(GameMode.DUO, Map.of(a1, 0, a2, 0, b1, 1, UUID.randomUUID(), 1)));
        for (UUID id : present) life.playerArrived(id);
    }

    private void after(long ms) {
        now += ms;
        life.tick();
    }

    @Test
    void theRosterTimeoutStartsWithTwoTeams() {
        reserve(a1, b1);
        // Only half the roster arrived, so the roster wait runs out and the match moves to
        // COUNTDOWN anyway.
        after(1_000);
        // The countdown holds until the world is loaded.
        after(1_000);
        assertEquals(ArenaStatus.COUNTDOWN, life.status());
        worldReady = true;
        after(0);
        assertEquals(List.of("WAITING", "RESERVED", "COUNTDOWN", "RUNNING"), heard);
    }

    @Test
    void aCountdownCancelsWhenATeamLeaves() {
        reserve(a1, b1);
        after(1_000);
        // With b1 gone, team 1 has no one left, so the next tick cancels; the reason is heard
        // before the RESETTING transition.
        life.playerLeft(b1);
        after(0);
        assertEquals(List.of("WAITING", "RESERVED", "COUNTDOWN", "players-left", "RESETTING"), heard);
    }

    @Test
    void aDrainWaitsForTheMatchToFinish() {
        reserve(a1, b1);
        worldReady = true;
        after(1_000);
        after(1_000);
        // drain() is accepted during a match but leaves it RUNNING; only the finished reset turns
        // the server DRAINING, and from then on it refuses reservations.
        assertTrue(life.drain());
        assertEquals(ArenaStatus.RUNNING, life.status());
        assertTrue(life.matchEnded());
        after(1_000);
        assertTrue(life.resetFinished());
        assertEquals(ArenaStatus.DRAINING, life.status());
        assertFalse(life.reserve("n", new Roster(GameMode.DUO, Map.of(a1, 0, b1, 1))));
    }

    @Test
    void resultsAreResentSpacedUntilTooOld() {
        PendingResults pending = new PendingResults(1_000, 5_000);
        Messages.MatchResult old = new Messages.MatchResult("o", "a", "duo", "map", 0, 1, 0, "core", List.of());
        pending.add(old, 0);
        // Due as soon as it is added; at 999 ms the 1000 ms spacing has not passed; at 1000 ms it
        // is due again; at 5001 ms it is older than 5000 ms and is removed, so the size drops to
        // zero.
        assertEquals(List.of(old), pending.due(0));
        assertEquals(List.of(), pending.due(999));
        assertEquals(List.of(old), pending.due(1_000));
        assertEquals(List.of(), pending.due(5_001));
        assertEquals(0, pending.size());
    }
}
