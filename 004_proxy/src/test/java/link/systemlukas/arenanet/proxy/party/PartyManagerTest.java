/*
 * Checks that when the only invite behind a new party expires unanswered, the inviter's party is
 * disbanded, so the inviter can then join someone else's party. The manager reads time from a
 * manual clock, and a listener records every event in order, so the test can assert the exact
 * sequence.
 */
package link.systemlukas.arenanet.proxy.party;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.jupiter.api.Test;

class PartyManagerTest {

    @Test
    void anExpiredFirstInviteDissolvesTheInvitersPartySoTheInviterCanJoinAnother() {
        // Starts at 0 and moves only when the test sets it, so expiry happens exactly at the
        // chosen moment.
        AtomicLong clock = new AtomicLong();
        List<String> seen = new ArrayList<>();
        PartyManager parties = new PartyManager(clock::get, () -> 4, () -> 1000, new PartyManager.Listener() {
            @Override
            public void changed(PartyManager.Event event) {
                // Records the operation name of each change event in the order the manager reports
                // it.
                seen.add(event.op().name());
            }

            @Override
            public void inviteExpired(PartyManager.Invite invite) {
                seen.add("EXPIRED");
            }
        });
        UUID a = UUID.randomUUID();
        UUID b = UUID.randomUUID();
        UUID c = UUID.randomUUID();
        assertTrue(parties.invite(a, b).ok());
        clock.set(1000);
        parties.expire();
        // The first invite creates a party; on expiry the invite is reported before the party is
        // disbanded.
        assertEquals(List.of("CREATED", "EXPIRED", "DISBANDED"), seen);
        assertTrue(parties.partyOf(a).isEmpty());
        // With no party left, a can be invited by c and accept.
        assertTrue(parties.invite(c, a).ok());
        assertTrue(parties.accept(a, c).ok());
    }
}
