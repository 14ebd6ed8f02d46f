/*
 * Checks the default tool-tier damage table, then CoreModel's hit, heal and fall rules on one core
 * taken from 10 hp to destroyed, and on a second core worn down only by the zone.
 */
package link.systemlukas.arenanet.game.rules;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

/** Core damage: the tool tier, the plating cut, and the one hit that takes a core down. */
class CoreDamageTest {

    @Test
    void toolTierSetsTheDamageAndAnythingElseHitsLikeAHand() {
        CoreDamageTable table = CoreDamageTable.defaults();
        // Per these asserts, the tier sets the damage: wooden 1.0, iron 1.5, diamond 2.0,
        // netherite 2.5, and item names match in any case; a hoe, a plain item and null all hit
        // for 0.5.
        assertEquals(1.0, table.forItem("WOODEN_SWORD"));
        assertEquals(1.5, table.forItem("IRON_AXE"));
        assertEquals(2.0, table.forItem("diamond_pickaxe"));
        assertEquals(2.5, table.forItem("NETHERITE_SHOVEL"));
        assertEquals(0.5, table.forItem("DIAMOND_HOE"));
        assertEquals(0.5, table.forItem("COPPER_INGOT"));
        assertEquals(0.5, table.forItem(null));
    }

    @Test
    void platingCutsPlayerHitsButNotTheZoneAndTheCoreFallsOnce() {
        CoreModel core = new CoreModel(10);
        // 2.0 times 1.25 is 2.5, and 45% plating cuts it to 1.375.
        CoreModel.Hit plated = core.hitByPlayer(2.0 * 1.25, 0.45, 100);
        assertEquals(1.375, plated.applied(), 1e-9);
        // Plating of 3.0 is capped at 0.95, so 2.5 keeps 5%, which is 0.125; the zone hit then
        // ignores plating. That leaves 6.5 hp, so the first heal adds all 2.0 and the second only
        // the 1.5 up to 10.
        assertEquals(0.125, core.hitByPlayer(2.5, 3.0, 200).applied(), 1e-9, "plating never cuts more than 95%");
        assertEquals(2.0, core.hitByZone(2.0, 300).applied(), 1e-9);
        assertEquals(-1, core.fallenAtMs());
        assertEquals(2.0, core.heal(2.0), 1e-9);
        assertEquals(1.5, core.heal(5.0), 1e-9, "healing stops at max hp");

        // 20 damage against 10 hp applies only the 10 that is left; this hit fixes the fall time
        // and cause, and later hits neither destroy the core again nor move them.
        CoreModel.Hit last = core.hitByPlayer(20, 0, 400);
        assertEquals(java.util.List.of(10.0, 0.0, true), java.util.List.of(last.applied(), last.hpAfter(), last.destroyed()));
        assertEquals(400, core.fallenAtMs());
        assertEquals(CoreModel.Cause.PLAYER, core.fallCause());
        CoreModel.Hit after = core.hitByZone(5, 500);
        assertFalse(after.destroyed() || core.alive());
        assertEquals(400, core.fallenAtMs());
        assertEquals(0.0, core.heal(5), "a fallen core is not healed back");

        CoreModel zoned = new CoreModel(1);
        // 0.6 then 0.4 reaches exactly zero, and a core that falls to a zone hit records ZONE.
        zoned.hitByZone(0.6, 10);
        assertNull(zoned.fallCause());
        zoned.hitByZone(0.4, 20);
        assertEquals(CoreModel.Cause.ZONE, zoned.fallCause());
    }
}
