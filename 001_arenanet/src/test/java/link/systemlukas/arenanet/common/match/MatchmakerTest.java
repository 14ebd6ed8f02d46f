/*
 * Feeds the matchmaker duo tickets at chosen times and checks which matches it plans. It expects a
 * full balanced match when enough close ratings wait, and a partial one only once the tickets have
 * waited long enough.
 */
package link.systemlukas.arenanet.common.match;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.UUID;

import link.systemlukas.arenanet.protocol.GameMode;
import org.junit.jupiter.api.Test;

class MatchmakerTest {

    static Ticket ticket(String id, long at, int... elos) {
        List<Ticket.Member> members = new java.util.ArrayList<>();
        for (int elo : elos) {
            members.add(new Ticket.Member(UUID.randomUUID(), elo));
        }
        return new Ticket(id, members, at);
    }

    @Test
    void plansBalancedMatchKeepingPartiesTogetherAndLeavingFarRatingsOut() {
        Matchmaker mm = new Matchmaker(MatchmakerSettings.defaults());
        Ticket party = ticket("party", 0, 1000, 1000);
        Ticket a = ticket("a", 1, 1010);
        Ticket b = ticket("b", 2, 990);
        Ticket far = ticket("far", 3, 2000);
        // At time 1000 the two-player party forms one team and the singles 1010 and 990 form the
        // other, both averaging 1000, while the 2000 ticket is left out.
        List<MatchPlan> plans = mm.build(GameMode.DUO, List.of(party, a, b, far), 1_000);
        assertEquals(1, plans.size());
        MatchPlan plan = plans.get(0);
        assertFalse(plan.partial());
        assertTrue(plan.teams().contains(List.of(party)), "the party stays one team");
        assertEquals(4, plan.playerCount());
        assertFalse(plan.tickets().contains(far));
    }

    @Test
    void partialStartOnlyAfterTheWait() {
        Matchmaker mm = new Matchmaker(MatchmakerSettings.defaults());
        List<Ticket> two = List.of(ticket("a", 0, 1000), ticket("b", 0, 1000));
        // Two lone tickets from time 0 get no plan at 10_000 but a partial one at 50_000, so the
        // default wait lies between these.
        assertTrue(mm.build(GameMode.DUO, two, 10_000).isEmpty());
        List<MatchPlan> plans = mm.build(GameMode.DUO, two, 50_000);
        assertEquals(1, plans.size());
        assertTrue(plans.get(0).partial());
        assertEquals(2, plans.get(0).teams().size());
    }
}
