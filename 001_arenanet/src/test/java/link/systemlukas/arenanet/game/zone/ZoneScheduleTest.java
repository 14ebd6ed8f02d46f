/*
 * Checks a ZoneSchedule that starts at 10_000 ms with radius 100 and has two phases, each a shrink
 * time, a hold time and a target radius.
 */
package link.systemlukas.arenanet.game.zone;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;

import org.junit.jupiter.api.Test;

class ZoneScheduleTest {

    private final ZoneSchedule zone = new ZoneSchedule(10_000, 100, List.of(
            new ZoneSchedule.Phase(10_000, 5_000, 50), new ZoneSchedule.Phase(4_000, 1_000, 20)), 0.5, 0.5);

    @Test
    void holdsUntilStartThenShrinksAndHoldsPhaseByPhase() {
        assertNull(zone.segmentAt(9_999));
        assertEquals(new ZoneSchedule.State(-1, 100, false, 0), zone.at(9_999));
        // Phase 0 shrinks from 100 to 50 over 10_000 ms, so at 15_000 it is halfway at 75; it
        // holds until 25_000, when phase 1 shrinks from 50 to 20 over 4_000 ms, reaching 35 at
        // 27_000.
        assertEquals(new ZoneSchedule.State(0, 75, true, 0.5), zone.at(15_000));
        assertEquals(new ZoneSchedule.State(0, 50, false, 0.5), zone.at(22_000));
        assertEquals(new ZoneSchedule.State(1, 35, true, 1.0), zone.at(27_000));
        assertEquals(new ZoneSchedule.State(1, 20, false, 1.0), zone.at(100_000), "the last hold lasts");
    }
}
