/*
 * Checks RespawnRules: respawn or spectate depending on whether the core stands, when a respawn is
 * due, the whole seconds shown meanwhile, and when spawn protection ends.
 */
package link.systemlukas.arenanet.game.rules;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** Respawn while the core stands, the countdown shown meanwhile, and the protection after it. */
class RespawnRulesTest {

    @Test
    void aDeathRespawnsWhileTheCoreStandsAndTheCountdownMeetsTheDueTime() {
        assertEquals(RespawnRules.Decision.RESPAWN, RespawnRules.onDeath(true));
        assertEquals(RespawnRules.Decision.SPECTATE, RespawnRules.onDeath(false));
        // A death at 1000 with a 5000 ms delay is due from 6000 on; the seconds left round up, so
        // 1001 ms shows 2 and 1 ms shows 1.
        assertFalse(RespawnRules.respawnDue(1000, 5999, 5000));
        assertTrue(RespawnRules.respawnDue(1000, 6000, 5000));
        assertEquals(5, RespawnRules.secondsLeft(1000, 1000, 5000));
        assertEquals(2, RespawnRules.secondsLeft(1000, 4999, 5000), "1001 ms left shows 2");
        assertEquals(1, RespawnRules.secondsLeft(1000, 5999, 5000));
        assertEquals(0, RespawnRules.secondsLeft(1000, 6000, 5000));
    }

    @Test
    void protectionLastsExactlyItsSpan() {
        // Protection ends at respawn plus span, 4000 here, and that end is exclusive; a zero span
        // never protects.
        assertTrue(RespawnRules.protectedAfterRespawn(1000, 3999, 3000));
        assertFalse(RespawnRules.protectedAfterRespawn(1000, 4000, 3000));
        assertFalse(RespawnRules.protectedAfterRespawn(1000, 1000, 0));
    }
}
