/*
 * Checks the shop's pure rules, both against the bundled shop.yml and with values built by hand:
 * item and upgrade parsing, payment from a wallet of three resources, armour tier order and the
 * team upgrade ladder. shopYml loads the file from the test classpath with the bundled SnakeYAML,
 * and each test parses one section of it or builds wallets and prices directly.
 */
package link.systemlukas.arenanet.game.economy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.util.List;
import java.util.Map;

import link.systemlukas.arenanet.libs.snakeyaml.Yaml;

import org.junit.jupiter.api.Test;

/** Prices, armour tiers and team upgrade rungs, as the shipped shop.yml sets them. */
class ShopRulesTest {

    /**
     * The loader returns an untyped object, so the result is cast unchecked to a map, matching the
     * file's top-level mapping. Each call loads the file anew.
     */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> shopYml() throws Exception {
        try (InputStream in = ShopRulesTest.class.getResourceAsStream("/shop.yml")) {
            return new Yaml().load(in);
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    void shippedShopParsesIntoPricedItemsTiersAndUpgrades() throws Exception {
        // Parsing collects errors in problems() instead of throwing, so an empty list means every
        // shipped item was accepted.
        ShopCatalog shop = ShopCatalog.parse((List<?>) shopYml().get("items"));
        assertEquals(List.of(), shop.problems());
        assertEquals(new Price(4, 0, 0), shop.find("wool").orElseThrow().price());
        ShopCatalog.Entry armour = shop.find("iron-armor").orElseThrow();
        assertEquals(List.of(ShopCatalog.Kind.ARMOR, ArmorTier.IRON, new Price(0, 6, 0)),
                List.of(armour.kind(), armour.tier(), armour.price()));
        assertEquals(Map.of("sharpness", 1), shop.find("iron-sword").orElseThrow().enchants());
        // Upgrade items cost nothing in the item list; their cost comes from UpgradeCatalog, where
        // the rung after level 1 of plating costs 16 cells and 1 of the third resource.
        assertEquals(Price.FREE, shop.find("up-trap").orElseThrow().price(), "upgrades are priced by their track");
        assertEquals(4, shop.in(ShopCatalog.Category.UPGRADES).size());

        UpgradeCatalog upgrades = UpgradeCatalog.parse((Map<String, Object>) shopYml().get("upgrades"));
        assertEquals(List.of(), upgrades.problems());
        assertEquals(new Price(0, 16, 1), upgrades.tracks().get(UpgradeKind.PLATING).priceOfNext(1));

        // A bad entry is reported and skipped; the rest of the shop loads.
        ShopCatalog bad = ShopCatalog.parse(List.of(
                Map.of("id", "a", "category", "blocks", "name", "A", "price", Map.of("slag", 1)),
                Map.of("id", "b", "category", "blocks", "material", "STONE", "name", "B", "price", Map.of("gold", 1)),
                Map.of("id", "c", "category", "blocks", "material", "STONE", "name", "C", "price", Map.of("slag", 2)),
                Map.of("id", "c", "category", "weapons", "material", "STONE", "name", "C2", "price", Map.of())));
        // Entry a has no material, b is priced in an unknown resource and a second c repeats an
        // id, giving three problems. Only one c is kept.
        assertEquals(List.of("c"), bad.entries().stream().map(ShopCatalog.Entry::id).toList());
        assertEquals(3, bad.problems().size(), String.valueOf(bad.problems()));
    }

    @Test
    void paymentIsAllOrNothingPerResource() {
        // Payment checks each resource on its own. With 10 slag, paying 4 leaves 6, but a price of
        // 3 cells fails whole against 2 cells even though the slag would cover it. missing() gives
        // the shortfall per resource: 0 slag, 3-2=1 cells and 2-0=2 of the third. Paying exactly
        // the wallet leaves Wallet.EMPTY.
        Wallet wallet = new Wallet(10, 2, 0);
        assertEquals(new Wallet(6, 2, 0), Purchase.pay(wallet, new Price(4, 0, 0)).orElseThrow());
        assertTrue(Purchase.pay(wallet, new Price(4, 3, 0)).isEmpty(), "slag to spare covers no cells");
        assertEquals(new Price(0, 1, 2), Purchase.missing(wallet, new Price(4, 3, 2)));
        assertEquals(Wallet.EMPTY, Purchase.pay(wallet, new Price(10, 2, 0)).orElseThrow());
    }

    @Test
    void onlyABetterArmourTierIsBought() {
        // improves is strict: an equal tier does not count as better, and neither does a lower
        // one. byId trims the blanks around a lowercase id.
        assertTrue(ArmorTier.IRON.improves(ArmorTier.LEATHER));
        assertFalse(ArmorTier.IRON.improves(ArmorTier.IRON), "owned");
        assertFalse(ArmorTier.CHAINMAIL.improves(ArmorTier.DIAMOND));
        assertEquals(ArmorTier.DIAMOND, ArmorTier.byId(" diamond ").orElseThrow());
    }

    @Test
    void teamUpgradesClimbRungByRungToTheTop() {
        // With nothing bought, the effects are neutral: no plating reduction, a forge multiplier
        // of 1 and a haste amplifier of -1.
        TeamUpgrades team = new TeamUpgrades(UpgradeCatalog.defaults().tracks());
        assertEquals(List.of(0.0, 1.0, -1), List.of(team.platingReduction(), team.forgeMultiplier(), team.hasteAmplifier()));

        Wallet rich = new Wallet(200, 100, 10);
        // Rung 1 costs 8 cells, taking 100 down to 92 and leaving the other resources untouched.
        TeamUpgrades.Result first = team.buy(UpgradeKind.PLATING, rich);
        assertEquals(new TeamUpgrades.Result.Bought(new Wallet(200, 92, 10), 1), first);
        assertEquals(0.15, team.platingReduction(), 1e-9);
        // Too poor for rung 2: nothing is paid and the level stays.
        TeamUpgrades.Result poor = team.buy(UpgradeKind.PLATING, new Wallet(0, 20, 0));
        // Rung 2 needs 16 cells and 1 of the third resource, so 20 cells and none of the third
        // miss exactly (0,0,1), and the level stays at 1.
        assertEquals(new Price(0, 0, 1), assertInstanceOf(TeamUpgrades.Result.CannotAfford.class, poor).missing());
        assertEquals(1, team.level(UpgradeKind.PLATING));
        team.buy(UpgradeKind.PLATING, rich);
        team.buy(UpgradeKind.PLATING, rich);
        // Level 3 gives a 0.45 reduction and is the top, so the next buy reports MaxLevel.
        assertEquals(0.45, team.platingReduction(), 1e-9);
        assertInstanceOf(TeamUpgrades.Result.MaxLevel.class, team.buy(UpgradeKind.PLATING, rich));

        team.buy(UpgradeKind.FORGE, rich);
        team.buy(UpgradeKind.HASTE, rich);
        // One forge rung raises the multiplier to 1.4, and one haste rung lifts the amplifier from
        // -1 to 0.
        assertEquals(List.of(1.4, 0), List.of(team.forgeMultiplier(), team.hasteAmplifier()));

        // The trap is one rung; once it fires it can be bought again.
        team.buy(UpgradeKind.TRAP, rich);
        // While the trap is armed, buying it again reports MaxLevel. consumeTrap disarms it, and
        // nextPrice then quotes the 6-cell rung again.
        assertTrue(team.trapArmed());
        assertInstanceOf(TeamUpgrades.Result.MaxLevel.class, team.buy(UpgradeKind.TRAP, rich));
        team.consumeTrap();
        assertFalse(team.trapArmed());
        assertEquals(new Price(0, 6, 0), team.nextPrice(UpgradeKind.TRAP));
    }
}
