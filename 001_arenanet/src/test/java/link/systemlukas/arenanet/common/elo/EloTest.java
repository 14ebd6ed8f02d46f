/*
 * Checks two things: Elo updates for two teams rated by their mean, with a floor on losses, and
 * monthly UTC season ids with their boundaries and soft reset.
 */
package link.systemlukas.arenanet.common.elo;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class EloTest {

    @Test
    void winnerGainsWhatLoserLosesWithProvisionalAndEstablishedK() {
        // Only this participant has 0 as its third value, and it moves by the factor 40, while the
        // others, with 20, move by 24.
        var a = new Elo.Participant(UUID.randomUUID(), 1000, 0);
        var b = new Elo.Participant(UUID.randomUUID(), 1000, 20);
        var c = new Elo.Participant(UUID.randomUUID(), 102, 20);
        var d = new Elo.Participant(UUID.randomUUID(), 1308, 20);
        var changes = Elo.compute(List.of(new Elo.TeamInput(1, List.of(a, b)), new Elo.TeamInput(2, List.of(c, d))));
        // team strength is the mean: 1000 against 705
        double win = 1 - Elo.expected(1000, 705);
        assertEquals(1000 + Math.round(40 * win), changes.get(0).get(0).after());
        assertEquals(1000 + Math.round(24 * win), changes.get(0).get(1).after());
        assertEquals(1308 - Math.round(24 * win), changes.get(1).get(1).after());
        // the weaker loser would drop below the floor
        assertEquals(Elo.MIN_RATING, changes.get(1).get(0).after());
        // The clamped loser's delta is the change actually applied, MIN_RATING - 102, not the raw
        // 24-factor loss.
        assertEquals(Elo.MIN_RATING - 102, changes.get(1).get(0).delta());
    }

    @Test
    void seasonsAreUtcMonthsWithExclusiveEnds() {
        int season = Seasons.idOf(Seasons.startMillis(202612));
        assertEquals(202612, season);
        // An end is exclusive: one millisecond before it is still 202612, and the end itself is
        // already 202701.
        assertEquals(202612, Seasons.idOf(Seasons.endMillis(202612) - 1));
        assertEquals(202701, Seasons.idOf(Seasons.endMillis(202612)));
        assertEquals(202612, Seasons.previous(202701));
        assertEquals(1200, Seasons.softReset(1400));
        assertEquals(Elo.MIN_RATING, Seasons.softReset(-900));
    }
}
