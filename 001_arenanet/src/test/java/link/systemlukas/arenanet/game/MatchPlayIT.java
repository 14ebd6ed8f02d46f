package link.systemlukas.arenanet.game;

import static link.systemlukas.arenanet.game.PaperServer.team;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import link.systemlukas.arenanet.common.RedisBus;
import link.systemlukas.arenanet.protocol.Messages;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * In the match, through the plugin jar in the Paper stand-in and its console, the match assigned over
 * Redis (db 2) as the proxy does: currency, the shop, building, kits and abilities, combat, death and
 * respawn, the trap, core damage, the zone, and the HUD. Ann and Cid are Ember, Ben is Tide.
 */
class MatchPlayIT {

    private static final String REDIS = "redis://127.0.0.1:6379/2";

    @Test
    void aMatchIsPlayed(@TempDir Path dir) throws Exception {
        String run = UUID.randomUUID().toString().substring(0, 8);
        String id = "arena-play-" + run;
        Path data = Files.createDirectories(dir.resolve("plugins/CoreSiege"));
        Files.writeString(data.resolve("config.yml"), """
                generators: {slag-interval-ms: 200, cells-interval-ms: 200}
                zone: {base-core-damage: 3}
                """);
        try (RedisBus proxy = new RedisBus(REDIS, "proxy-" + run);
             PaperServer server = PaperServer.start(dir, Map.of("ARENANET_REDIS_URL", REDIS, "ARENANET_SERVER_ID", id,
                     "ARENANET_METRICS_PORT", "0", "ARENANET_MAPS_DIR", dir.resolve("maps").toString(),
                     "ARENANET_GAME_MAPS", "cinder-isles", "ARENANET_GAME_COUNTDOWN_SECONDS", "1",
                     "ARENANET_GAME_CORE_HP", "12", "ARENANET_GAME_ZONE_START_SECONDS", "20",
                     "ARENANET_GAME_ZONE_PHASES", "1:600:60"))) {
            proxy.start();
            int m = server.mark();
            server.send("cs map generate cinder-isles", "cs map save cinder-isles");
            server.await(m, "Saved cinder-isles");
            for (int i = 0; i < 100 && !proxy.connected(); i++) Thread.sleep(50);
            proxy.publish(new Messages.MatchAssign("m-" + run, id, "duo", 2,
                    List.of(team(0, "Ann", "Cid"), team(1, "Ben")), 0));
            server.await(m, "Match m-" + run + " reserved");
            // Kits are picked in the hub: Ben the Mender, Cid the Breacher; Ann keeps the Warden.
            server.send("join Ann", "join Ben", "hold Ben 4", "use Ben", "click Ben 15",
                    "join Cid", "hold Cid 4", "use Cid", "click Cid 13");
            server.await(m, "Arena COUNTDOWN -> RUNNING");

            // The Breacher hits the Tide core for 1.25; the Mender's Pulse repairs it, his regeneration runs.
            server.send("tp Cid 66.5 65 0.5", "hit Cid 70 67 0", "tp Ben 64.5 65 1.5", "hold Ben 8", "use Ben",
                    "hold Cid 8", "use Cid", "use Cid");
            server.await(m, "[Ann] Core Siege » The zone starts closing in one minute.");
            server.await(m, "[Cid] action bar: Tide core: 11 HP");
            server.await(m, "[Ben] action bar: Core repaired: 2 HP");
            server.await(m, "[Cid] action bar: Ability ready in");

            // Generators drop currency; with currency in hand Ann opens her terminal's shop and buys.
            m = server.mark();
            server.send("tp Ann -61.5 65 -8.5", "tick 60", "tp Ann -57.5 65 0.5", "hold Ann 1", "look Ann", "look Ben");
            assertTrue(server.await(m, "  1: ").contains("{coresiege:tag=resource:"));
            server.await(m, "effects: [regeneration");
            server.send("use Ann -56 65 0", "click Ann 19", "click Ann 4", "click Ann 19", "click Ann 19",
                    "click Ann 5", "click Ann 19", "click Ann 6", "click Ann 22", "click Ann 22", "click Ann 53");
            for (String bar : List.of("Bought Wool", "Bought Iron Armour", "You already own that.",
                    "You cannot afford that.", "Bought Blinding Trap", "Already at the top level.")) {
                server.await(m, "[Ann] action bar: " + bar);
            }
            server.await(m, "[Cid] Core Siege » Ann bought Blinding Trap level 1.");

            // Building: only placed blocks break, never the map, a terminal, the sky or a core; every
            // 4th block comes back to the Warden; Bulwark raises a wall that goes after 12 s.
            server.send("look Ann");
            String wool = server.await(m, ": ORANGE_WOOL x16").trim();
            m = server.mark();
            server.send("tp Ann -58.5 65 -3.5", "hold Ann " + wool.substring(0, wool.indexOf(':')),
                    "place Ann -57 65 3", "place Ann -57 66 3", "place Ann -57 67 3", "place Ann -57 68 3",
                    "break Ann -57 68 3", "break Ann -57 64 3", "place Ann -56 65 0", "place Ann -57 120 3",
                    "break Ann -70 67 0", "hold Ann 8", "use Ann", "hit Ann -56 66 -3", "look Ann");
            for (String line : List.of("Ann broke ORANGE_WOOL", "[Ann] action bar: You can only break blocks players placed.",
                    "[Ann] action bar: You cannot build here.", "[Ann] action bar: Outside the build area.",
                    "Breaking BEACON at -70 67 0 was cancelled", "Ann digs ORANGE_TERRACOTTA at -56 66 -3",
                    ": ORANGE_WOOL x13", "IRON_CHESTPLATE x1 \"Ember Iron Chestplate\"")) {
                server.await(m, line);
            }
            // The HUD: sidebar, a boss bar per core, the tab list.
            for (String line : List.of("sidebar \"CORE SIEGE\"", "Zone in 0:", "▸ Ember 12 HP 2 alive",
                    "boss bar \"Tide core 12/12\"", "tab list: CORE SIEGE | Destroy the enemy cores")) {
                server.await(m, line);
            }

            // Combat: no friendly fire; Ben's hit earns him the kill when Ann falls into the void, and her
            // currency; she respawns after a countdown, protected for a moment.
            m = server.mark();
            server.send("attack Cid Ann", "hold Ben 0", "attack Ben Ann", "tp Ann -58.5 20 -3.5", "look Ben");
            server.await(m, "The attack was cancelled");
            server.await(m, "Ann took 4.0");
            server.await(m, "[Ann] Core Siege » Ann was killed by Ben");
            server.await(m, "[Ann] title: You died / Respawning in 5");
            server.await(m, ": COPPER_INGOT x"); // Ben holds Ann's slag
            // Ben walks into Ember's trap while Ann waits.
            server.send("tp Ben -64.5 65 0.5");
            server.await(m, "[Ben] Core Siege » You walked into a trap!");
            server.await(m, "[Ann] Core Siege » Your trap went off!");
            server.await(m, "[Ann] action bar: Respawned.");
            int n = server.mark();
            server.send("attack Ben Ann");
            server.await(n, "The attack was cancelled");
            server.send("hold Cid 0", "hit Cid 70 67 0", "tick 14", "hit Cid 70 67 0");
            server.await(n, "[Cid] action bar: Tide core: 10 HP");

            // The zone: warned, then it shrinks past both cores. Ben falls into the void, then his core, the
            // weaker one, falls to the zone first: he is eliminated and Ember wins.
            server.await(m, "[Ann] Core Siege » The zone starts closing in ten seconds!");
            server.await(m, "[Ann] Core Siege » The zone shrinks to radius 60 over 1 seconds!");
            server.send("tp Ben 60.5 20 0.5");
            server.await(m, "[Ann] action bar: Your core is under attack!");
            server.await(m, "Tide core fell to the zone!");
            server.await(m, "[Ben] title: ELIMINATED / Your core is gone.");
            server.await(m, "[Ann] title: VICTORY / Ember wins");
            server.await(m, "[Ben] You: 1 kills, 1 deaths");
        }
    }
}
