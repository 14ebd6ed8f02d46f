/*
 * Checks ResultValidator.reject by feeding it results that each break one rule and expecting that
 * rule's reason, plus two results that must pass. The validator reads time from a fixed clock, so
 * end times relative to NOW are deterministic. Small builders make players, teams and results with
 * fixed defaults, so each case only spells out what it varies.
 */
package link.systemlukas.arenanet.stats;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import link.systemlukas.arenanet.protocol.Messages.MatchResult;
import link.systemlukas.arenanet.protocol.Messages.PlayerResult;
import link.systemlukas.arenanet.protocol.Messages.TeamResult;

class ResultValidatorTest {
    /**
     * Fixed current time handed to the validator as its clock.
     */
    private static final long NOW = 1_750_000_000_000L;
    private static final long HOUR = 3_600_000L;
    private final ResultValidator validator = new ResultValidator(() -> NOW);

    /**
     * Other stats are zero and the UUID is random, so players differ unless the same object is
     * reused.
     */
    private static PlayerResult p(int kills) {
        return new PlayerResult(UUID.randomUUID(), "p", kills, 0, 0, 0);
    }

    private static TeamResult t(int team, int placement, PlayerResult... players) {
        return new TeamResult(team, "t", placement, List.of(players));
    }

    private static MatchResult r(String id, String mode, String arena, long start, long end, int winner,
                                 TeamResult... teams) {
        return new MatchResult(id, arena, mode, "map", start, end, winner, "core", List.of(teams));
    }

    /**
     * Maps an empty Optional to "ok" so passing and failing cases compare as strings.
     */
    private String reason(MatchResult r) {
        return validator.reject(r).orElse("ok");
    }

    @Test
    void rejectsEachBrokenRuleAndAcceptsItsBoundary() {
        // One player object put into both teams, which makes its UUID appear twice.
        PlayerResult shared = p(1);
        // Passes with a 36-character id, a 32-character arena, mode written "DUO" and an end one
        // hour after NOW. Cases below go one step past some of these, such as a 33-character arena
        // or a start of 0.
        assertEquals("ok", reason(r("x".repeat(36), "DUO", "a".repeat(32), 1, NOW + HOUR, 0, t(0, 1, p(1)), t(1, 2, p(2)))));
        // Also passes: mode "clash", winner -1, start equal to end, three teams with placement 1,
        // team index 3, and two teams without players.
        assertEquals("ok", reason(r("m", "clash", "a", 1, 1, -1, t(3, 1, p(1)), t(0, 1), t(1, 1))));
        assertEquals("empty", reason(null));
        assertEquals("bad_match_id", reason(r(" ", "duo", "a", 1, NOW, 0, t(0, 1, p(1)), t(1, 2, p(1)))));
        assertEquals("unknown_mode", reason(r("m", "solo", "a", 1, NOW, 0, t(0, 1, p(1)), t(1, 2))));
        assertEquals("field_too_long", reason(r("m", "duo", "a".repeat(33), 1, NOW, 0, t(0, 1, p(1)), t(1, 2))));
        assertEquals("bad_timestamps", reason(r("m", "duo", "a", 0, NOW, 0, t(0, 1, p(1)), t(1, 2))));
        assertEquals("bad_team_count", reason(r("m", "duo", "a", 1, NOW, 0, t(0, 1, p(1)))));
        assertEquals("bad_team_index", reason(r("m", "duo", "a", 1, NOW, 0, t(0, 1, p(1)), t(2, 2))));
        assertEquals("bad_placement", reason(r("m", "duo", "a", 1, NOW, 0, t(0, 0, p(1)), t(1, 2))));
        assertEquals("bad_team_size", reason(r("m", "duo", "a", 1, NOW, 0, t(0, 1, p(1), p(1), p(1)), t(1, 2))));
        // The shared player appears in both teams.
        assertEquals("bad_player", reason(r("m", "duo", "a", 1, NOW, 0, t(0, 1, shared), t(1, 2, shared))));
        assertEquals("bad_stats", reason(r("m", "duo", "a", 1, NOW, 0, t(0, 1, p(-1)), t(1, 2))));
        assertEquals("no_players", reason(r("m", "duo", "a", 1, NOW, 0, t(0, 1), t(1, 2))));
        // Winner 1 names the team with placement 2, while team 0 has placement 1.
        assertEquals("bad_winner", reason(r("m", "duo", "a", 1, NOW, 1, t(0, 1, p(1)), t(1, 2, p(2)))));
    }
}
