/*
 * Builds team states with two helpers and checks WinConditions.evaluate and forced: which reason
 * ends the match, who wins and how places are given or shared.
 */
package link.systemlukas.arenanet.game.rules;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** How a match ends: forfeit, fallen cores (core or zone), time; winner and placement. */
class WinConditionsTest {

    /**
     * The arguments follow TeamState's order as used here: team, core standing, hp, fall time,
     * zone fall, and the flag the forfeit test sets.
     */
    static TeamState alive(int team, double hp) {
        return new TeamState(team, true, hp, 0, false, false);
    }

    static TeamState fallen(int team, long atMs, boolean zone) {
        return new TeamState(team, false, 0, atMs, zone, false);
    }

    @Test
    void forfeitComesFirstAndThePresentTeamWins() {
        TeamState gone = new TeamState(1, true, 100, 0, false, true);
        // Team 1 still has a core and the time is past the 1000 ms limit, yet its flag makes the
        // match a forfeit, won by the team that is left.
        Outcome o = WinConditions.evaluate(List.of(fallen(0, 5, false), gone), 10_000, 1_000).orElseThrow();
        assertEquals(List.of(Outcome.FORFEIT, 0, Map.of(0, 1, 1, 2)), List.of(o.reason(), o.winnerTeam(), o.placement()));
    }

    @Test
    void theLastCoreToFallNamesTheReason() {
        // Team 1's zone fall at 200 is the latest, so the reason is ZONE; places go to the
        // standing team first, then by latest fall: 2, 1, 0.
        Outcome zone = WinConditions.evaluate(List.of(fallen(0, 100, false), fallen(1, 200, true), alive(2, 3)), 300, 10_000)
                .orElseThrow();
        assertEquals(List.of(Outcome.ZONE, 2, Map.of(2, 1, 1, 2, 0, 3)), List.of(zone.reason(), zone.winnerTeam(), zone.placement()));
        Outcome core = WinConditions.evaluate(List.of(alive(0, 1), fallen(1, 50, false)), 60, 10_000).orElseThrow();
        assertEquals(List.of(Outcome.CORE, 0), List.of(core.reason(), core.winnerTeam()));
    }

    @Test
    void timeEndsWithTheMostCoreHpOrADraw() {
        // At 999 the 1000 ms limit has not been reached, so nothing ends; at 1000 the most core
        // hp, 50 against 40, wins.
        assertTrue(WinConditions.evaluate(List.of(alive(0, 50), alive(1, 40)), 999, 1_000).isEmpty());
        Outcome time = WinConditions.evaluate(List.of(alive(0, 50), alive(1, 40)), 1_000, 1_000).orElseThrow();
        assertEquals(List.of(Outcome.TIME, 0), List.of(time.reason(), time.winnerTeam()));
        // Equal 50 hp gives no winner (-1) and a shared first place; the fallen team then takes
        // third, not second.
        Outcome forced = WinConditions.forced(List.of(alive(0, 50), alive(1, 50), fallen(2, 10, false)));
        assertEquals(List.of(Outcome.TIME, -1, Map.of(0, 1, 1, 1, 2, 3), List.of(0, 1, 2)),
                List.of(forced.reason(), forced.winnerTeam(), forced.placement(), forced.order()));
        assertTrue(forced.draw());
    }
}
