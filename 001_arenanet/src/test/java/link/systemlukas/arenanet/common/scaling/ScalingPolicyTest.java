package link.systemlukas.arenanet.common.scaling;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import link.systemlukas.arenanet.protocol.ArenaStatus;
import org.junit.jupiter.api.Test;

class ScalingPolicyTest {

    @Test
    void queueDemandStartsArenasWithinTheCooldownAndMax() {
        ScalingPolicy policy = new ScalingPolicy(ScalingConfig.defaults());
        List<ArenaView> two = List.of(new ArenaView("arena-1", true, ArenaStatus.WAITING, 0, 0),
                new ArenaView("arena-2", true, ArenaStatus.RUNNING, 4, 0));
        // 9 queued in squad (capacity 8) needs 2 arenas, plus one idle: 3 free wanted, 1 free now
        var d = policy.decide(1_000, Map.of("squad", 9), two);
        assertEquals(List.of(new ScalingAction.Start(2)), d.actions());
        // inside the start cooldown nothing more starts
        assertTrue(policy.decide(5_000, Map.of("squad", 30), two).actions().isEmpty());
        var capped = policy.decide(20_000, Map.of("squad", 80), two);
        assertEquals(List.of(new ScalingAction.Start(4)), capped.actions());
    }

    @Test
    void idleArenaIsDrainedThenRemovedAfterTheDrainTimeout() {
        ScalingConfig c = ScalingConfig.defaults();
        ScalingPolicy policy = new ScalingPolicy(c);
        List<ArenaView> idle = List.of(new ArenaView("arena-1", true, ArenaStatus.WAITING, 0, 0),
                new ArenaView("arena-2", true, ArenaStatus.WAITING, 0, 0),
                new ArenaView("arena-3", true, ArenaStatus.WAITING, 0, 0));
        assertTrue(policy.decide(0, Map.of(), idle).actions().isEmpty());
        var d = policy.decide(c.idleMs(), Map.of(), idle);
        assertEquals(List.of(new ScalingAction.Drain("arena-3")), d.actions());
        var later = policy.decide(c.idleMs() + c.drainTimeoutMs(), Map.of(), idle);
        assertEquals(List.of(new ScalingAction.Remove("arena-3")), later.actions());
    }
}
