/*
 * Checks, without a running server, the block rules that decide where players may place and break
 * blocks, and the queue of actions that run at given times. Each test builds its own BlockRules or
 * DelayedActions, calls it in a set order and asserts the outcome.
 */
package link.systemlukas.arenanet.game.build;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class BuildRulesTest {

    @Test
    void placingIsBoundedByHeightSquareZoneAndReservedCells() {
        // Heights 39 and 113 fall outside the limits 40 and 112. Edges are judged by block centre:
        // x 99 sits at 99.5 and is inside, x 100 at 100.5 is outside, z -100 at -99.5 is inside
        // and z -101 at -100.5 is outside.
        BlockRules rules = new BlockRules(40, 112, 0, 0, 100);
        rules.reserve(1, 65, 1);
        assertEquals(BlockRules.Denial.PROTECTED, rules.checkPlace(1, 65, 1));
        assertEquals(BlockRules.Denial.NONE, rules.checkPlace(-2, 65, -2), "negative cells are their own keys");
        assertEquals(BlockRules.Denial.OUT_OF_BOUNDS, rules.checkPlace(0, 39, 0));
        assertEquals(BlockRules.Denial.OUT_OF_BOUNDS, rules.checkPlace(0, 113, 0));
        assertEquals(BlockRules.Denial.NONE, rules.checkPlace(99, 65, -100), "corner of the square, by block centre");
        assertEquals(BlockRules.Denial.OUT_OF_BOUNDS, rules.checkPlace(100, 65, 0));
        assertEquals(BlockRules.Denial.OUT_OF_BOUNDS, rules.checkPlace(0, 65, -101));
    }

    @Test
    void onlyPlacedBlocksBreakUntilRemoved() {
        // A cell becomes breakable only between placed and removed, so blocks that were never
        // registered stay unbreakable.
        BlockRules rules = new BlockRules(0, 200, 0, 0, 50);
        assertFalse(rules.breakable(3, 64, 3));
        rules.placed(3, 64, 3);
        assertTrue(rules.breakable(3, 64, 3));
        rules.removed(3, 64, 3);
        assertFalse(rules.breakable(3, 64, 3));
    }

    @Test
    void delayedActionsRunInTimeOrderIncludingOnesAddedWhileRunning() {
        // runDue(200) runs every action due by 200 in time order, with equal times kept in
        // scheduling order (a before b). It also runs the action at 150 that "a" added during the
        // run. The one at 300 waits for flush, which ignores time; clear drops what is pending, so
        // the later flush adds nothing.
        DelayedActions actions = new DelayedActions();
        List<String> ran = new ArrayList<>();
        actions.schedule(300, () -> ran.add("late"));
        actions.schedule(100, () -> {
            ran.add("a");
            actions.schedule(150, () -> ran.add("added"));
        });
        actions.schedule(100, () -> ran.add("b"));
        actions.runDue(200);
        assertEquals(List.of("a", "b", "added"), ran);
        actions.flush();
        assertEquals("late", ran.get(3));
        actions.schedule(400, () -> ran.add("dropped"));
        actions.clear();
        actions.flush();
        assertEquals(4, ran.size());
    }
}
