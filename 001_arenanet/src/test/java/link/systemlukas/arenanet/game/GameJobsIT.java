/*
 * Starts the server with the plugin once for the class and plays whole matches through its
 * console, while a RedisBus acting as the proxy publishes assignments and keeps every message the
 * arena sends in heard. The ordered tests share that server, the arena id and the list, and each
 * builds on what the last left: the map saved at start, Bob and Cat as a duo roster, the prefix
 * changed by the reload in test 3, and the drain in test 4 that stops the server. Helpers poll
 * heard or the heartbeat key with short sleeps until a condition holds or time runs out.
 */
package link.systemlukas.arenanet.game;

import static link.systemlukas.arenanet.game.PaperServer.team;
import static link.systemlukas.arenanet.game.PaperServer.uuid;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import javax.imageio.ImageIO;

import link.systemlukas.arenanet.common.RedisBus;
import link.systemlukas.arenanet.game.world.TemplateIO;
import link.systemlukas.arenanet.protocol.ArenaStatus;
import link.systemlukas.arenanet.protocol.Codec;
import link.systemlukas.arenanet.protocol.Keys;
import link.systemlukas.arenanet.protocol.Message;
import link.systemlukas.arenanet.protocol.Messages;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * Map making, assignment and lifecycle, the end of a match, and what goes on around it, through the
 * plugin jar in the Paper stand-in and its console, with matches assigned over Redis (db 2) as the
 * proxy does. One arena serves all; the last test drains it.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class GameJobsIT {

    /**
     * Database 2, apart from database 1 that the common bus tests use.
     */
    private static final String REDIS = "redis://127.0.0.1:6379/2";
    /**
     * Eight characters per run make the arena id and match ids unique, so keys and messages from
     * earlier runs never match.
     */
    private static final String RUN = UUID.randomUUID().toString().substring(0, 8);
    private static final String ID = "arena-jobs-" + RUN;

    @TempDir
    static Path dir;
    static PaperServer server;
    static RedisBus proxy;
    /** Messages this arena published, in order. */
    static final List<Message> heard = new CopyOnWriteArrayList<>();

    @BeforeAll
    static void start() throws Exception {
        proxy = new RedisBus(REDIS, "proxy-" + RUN);
        proxy.onMessage(ok -> {
            // Only messages whose source is this arena are kept, so the proxy's own publishes
            // never land in heard.
            if (ID.equals(ok.envelope().src())) heard.add(ok.message());
        });
        proxy.start();
        Path data = Files.createDirectories(dir.resolve("plugins/CoreSiege"));
        // Written before the server starts so the plugin reads it at boot, and the one-second
        // result retry lets the resent result in test 4 appear within awaitCount's five seconds.
        Files.writeString(data.resolve("config.yml"), "match:\n  result-retry-seconds: 1\n");
        // Core HP 1 lets one hit break a core, and the short countdown, roster timeout and ending
        // keep each lifecycle within the helpers' polling windows. Only cinder-isles is listed as
        // a game map, and test 2 expects clash to be refused with no-map.
        server = PaperServer.start(dir, Map.of("ARENANET_REDIS_URL", REDIS, "ARENANET_SERVER_ID", ID,
                "ARENANET_METRICS_PORT", "0", "ARENANET_MAPS_DIR", dir.resolve("maps").toString(),
                "ARENANET_GAME_MAPS", "cinder-isles", "ARENANET_TEST_MODE", "true", "ARENANET_GAME_CORE_HP", "1",
                "ARENANET_GAME_COUNTDOWN_SECONDS", "1", "ARENANET_GAME_ROSTER_TIMEOUT_SECONDS", "3",
                "ARENANET_GAME_ENDING_SECONDS", "3"));
        // await looks only at output after this mark, so lines printed earlier cannot satisfy it.
        int m = server.mark();
        // The map the matches run on, generated and saved from the console.
        server.send("join Ada", "op Ada", "cs map generate cinder-isles", "cs map save cinder-isles");
        server.await(m, "Saved cinder-isles");
        // Waits up to 5 seconds (100 × 50 ms) for the proxy's subscription, and does not fail if
        // the time runs out.
        for (int i = 0; i < 100 && !proxy.connected(); i++) Thread.sleep(50);
    }

    @AfterAll
    static void stop() throws Exception {
        // server stays null if start failed before the server came up.
        if (server != null) server.close();
        proxy.close();
    }

    @Test
    @Order(1)
    void mapIsGeneratedMarkedWithTheWandAndSaved() throws Exception {
        int m = server.mark();
        // The new map is generated but not yet saved, and the wand is handed out and held before
        // the marks below.
        server.send("as Ada /cs map generate crown-isles", "as Ada /cs wand", "hold Ada 0");
        server.await(m, "[Ada] Core Siege » Generated crown-isles:");
        String[][] marks = {{"spawn ember", "10 70 10"}, {"core ember", "11 70 10"}, {"generator ember", "12 70 10"},
            {"terminal ember", "13 70 10"}, {"relic", "14 70 10"}, {"zone", "0 70 0"}, {"spectator", "15 70 10"}};
        for (String[] mark : marks) {
            server.send("as Ada /cs wand " + mark[0], "use Ada " + mark[1]);
            // The reply names only the first word of the mode, so 'spawn ember' awaits 'Marked
            // spawn at 10 70 10'.
            server.await(m, "Marked " + mark[0].split(" ")[0] + " at " + mark[1]);
        }
        server.send("as Ada /cs map info crown-isles");
        server.await(m, "crown-isles: ember: spawns=5 core=true generators=3 terminals=2");
        server.await(m, "relic generators=5 zone=true spectator=true");
        server.send("as Ada /cs map radius crown-isles 0", "as Ada /cs map radius crown-isles 40");
        // A radius of 0 is refused with this hint before 40 is accepted.
        server.await(m, "Give the zone radius in blocks, a number above 0.");
        server.await(m, "The zone of crown-isles now has radius 40");
        server.send("as Ada /cs map preview crown-isles");
        server.await(m, "Preview written to");
        Path saved = dir.resolve("plugins/CoreSiege/maps-out/crown-isles");
        assertTrue(Files.isRegularFile(saved.resolve("iso.png")) && Files.isRegularFile(saved.resolve("preview.png")));
        // The whole map fits the isometric view: its bottom row is still background.
        BufferedImage iso = ImageIO.read(saved.resolve("iso.png").toFile());
        // Every pixel of the last row, alpha masked off, must equal the given colour.
        for (int x = 0; x < iso.getWidth(); x++) assertEquals(0x14110F, iso.getRGB(x, iso.getHeight() - 1) & 0xFFFFFF);
        server.send("as Ada /cs map save crown-isles");
        server.await(m, "Saved crown-isles:");
        String yml = Files.readString(saved.resolve("arena.yml"));
        // The spawn marked at block 10 70 10 is saved as 10.50, 71, 10.50, centred on the block
        // and one above it, while the core and the zone centre keep their block coordinates.
        assertTrue(yml.contains("core: [11, 70, 10]") && yml.contains("zone-center: [0, 70, 0]")
                && yml.contains("zone-radius: 40 ") && yml.contains("- [10.50, 71, 10.50, "), yml);
        assertTrue(Files.size(saved.resolve("world.zip")) > 0);
        server.send("as Ada /cs map list");
        server.await(m, "[Ada] crown-isles (Crown Isles, 4 teams, clash)");
        server.send("as Ada /cs map save ../x", "as Ada /cs map generate ember-isles");
        // A name with a path in it is refused, and generating needs a builder of that name.
        server.await(m, "'../x' is not a map name");
        server.await(m, "No builder named ember-isles.");
    }

    @Test
    @Order(2)
    void assignmentsAreCheckedAndTheLifecycleRuns() throws Exception {
        // Each faulty assignment is answered with a MatchCancelled whose reason names the fault:
        // an unknown mode, a single team, one player on both teams, and a mode with no map loaded.
        assertEquals("unknown-mode", refusal("blitz", BOB_CAT));
        assertEquals("bad-roster", refusal("duo", team(0, "Bob")));
        assertEquals("bad-roster", refusal("duo", team(0, "Bob"), team(1, "Bob")));
        assertEquals("no-map", refusal("clash", BOB_CAT));

        // A valid assignment: reserved and advertised; the roster gathers in the hub, then it runs.
        int m = server.mark();
        String first = assign("duo", BOB_CAT);
        Messages.ServerState state = beat(s -> s.status() == ArenaStatus.RESERVED);
        // The heartbeat advertises the reserved match's mode, map and id.
        assertEquals(List.of("duo", "cinder-isles", first), List.of(state.mode(), state.map(), state.matchId()));
        server.send("join Bob", "look Bob");
        server.await(m, "[Bob] Core Siege » Welcome!");
        server.await(m, "world world at 0.50 65.00 0.50, ADVENTURE");
        server.await(m, "4: NETHER_STAR x1 \"Choose a kit\"");
        server.await(m, "8: RED_DYE x1 \"Back to the lobby\"");
        // The second roster member joining completes the roster, so the one-second countdown
        // starts.
        server.send("join Cat");
        server.await(m, "Arena RESERVED -> COUNTDOWN");
        server.await(m, "Arena COUNTDOWN -> RUNNING");
        Messages.MatchStarted started = awaitHeard(Messages.MatchStarted.class, s -> s.matchId().equals(first));
        assertEquals("cinder-isles", started.map());
        assertEquals(ArenaStatus.RUNNING, beat(s -> s.status() == ArenaStatus.RUNNING).status());
        server.send("cs end");
        // Ending the match from the console gives the result reason time.
        assertEquals("time", awaitHeard(Messages.MatchResult.class, r -> r.matchId().equals(first)).reason());
        server.await(m, "Arena RESETTING -> WAITING");
        server.send("quit Bob", "quit Cat");

        // /cs start with one team present: it runs, and the absent team forfeits.
        m = server.mark();
        String forced = reserve();
        server.send("join Bob", "cs start");
        server.await(m, "The countdown starts now.");
        Messages.MatchResult forfeit = awaitHeard(Messages.MatchResult.class, r -> r.matchId().equals(forced));
        // Only Bob, on team 0, is present, so team 0 wins by forfeit.
        assertEquals(List.of("forfeit", 0), List.of(forfeit.reason(), forfeit.winnerTeam()));
        server.await(m, "Arena RESETTING -> WAITING");
        server.send("quit Bob");

        // Nobody comes: the roster timeout cancels.
        String late = assign("duo", BOB_CAT);
        // Nobody joins, so after the three-second roster timeout the arena cancels and advertises
        // WAITING with no match again.
        assertEquals("roster-timeout", awaitHeard(Messages.MatchCancelled.class, c -> c.matchId().equals(late)).reason());
        beat(s -> s.status() == ArenaStatus.WAITING && s.matchId() == null);

        // The proxy cancels a reserved match.
        String dropped = reserve();
        proxy.publish(new Messages.MatchCancelled(dropped, ID, "party-left"));
        // The arena echoes the proxy's cancellation with its own reason proxy, not the party-left
        // the proxy gave.
        assertEquals("proxy", awaitHeard(Messages.MatchCancelled.class, c -> c.matchId().equals(dropped)).reason());
        beat(s -> s.status() == ArenaStatus.WAITING && s.matchId() == null);
    }

    @Test
    @Order(3)
    void strangersAreSentAwayChatStaysInItsWorldAndReloadRereads() throws Exception {
        int m = server.mark();
        server.send("join Eve");
        // Eve holds no roster place, so she is told so and sent to the lobby through a PlayerSend.
        server.await(m, "[Eve] Core Siege » You are not part of this match");
        Messages.PlayerSend send = awaitHeard(Messages.PlayerSend.class, s -> s.uuid().toString().equals(uuid("Eve")));
        assertEquals(List.of("lobby", "Not part of this match"), List.of(send.target(), send.message()));

        String match = reserve();
        server.send("join Bob", "join Cat");
        server.await(m, "Arena COUNTDOWN -> RUNNING");
        // Cat in the match hears Bob with the team prefix and Ada in the hub hears Eve, but no
        // message crosses between the two worlds.
        server.send("as Bob hello tide", "as Eve hello hub");
        server.await(m, "[Cat] Ember Bob: hello tide");
        server.await(m, "[Ada] Arena Eve: hello hub");
        assertFalse(server.printed(m, "[Eve] Ember Bob") || server.printed(m, "[Ada] Ember Bob")
                || server.printed(m, "[Bob] Arena Eve") || server.printed(m, "[Cat] Arena Eve"));
        // Cat leaves: the status counts only the members online.
        server.send("quit Cat", "cs status");
        // Cat was the only member of team 1, Tide, so Tide shows 0 alive.
        server.await(m, "Tide core 1 HP, 0 alive");
        // The zone takes the Tide core (the test-mode assault).
        server.send("cs assault tide");
        Messages.MatchResult zone = awaitHeard(Messages.MatchResult.class, r -> r.matchId().equals(match));
        // The Tide core falls to the zone, so team 0 wins with reason zone.
        assertEquals(List.of("zone", 0), List.of(zone.reason(), zone.winnerTeam()));
        server.await(m, "Arena RESETTING -> WAITING");
        server.send("quit Bob", "quit Eve");

        // Messages, settings, shop and maps are read again.
        Path data = dir.resolve("plugins/CoreSiege");
        replace(data.resolve("messages.yml"), "<b>Core Siege</b>", "<b>Siege Test</b>");
        // Comments out the pearl entry so the shop reloads without it.
        replace(data.resolve("shop.yml"), "  - {id: pearl,", "  # - {id: pearl,");
        // Appends a cooldown of 1, outside the allowed range, so the reload has a bad setting to
        // report.
        Files.writeString(data.resolve("config.yml"), "core:\n  attack-cooldown-ms: 1\n", StandardCharsets.UTF_8,
                java.nio.file.StandardOpenOption.APPEND);
        // Removing the saved crown-isles leaves one map for the reload to find.
        TemplateIO.deleteTree(data.resolve("maps-out/crown-isles"));
        m = server.mark();
        server.send("cs reload");
        // The out-of-range setting is reported, yet the reload still finishes, and the new prefix
        // already shows in its reply.
        server.await(m, "Configuration: core.attack-cooldown-ms must be between 50 and 5000");
        server.await(m, "Siege Test » Reloaded: 1 maps, 8 shop items.");
    }

    @Test
    @Order(4)
    void matchEndsResultIsRecordedPlayersGoAndDrainStopsTheServer() throws Exception {
        String bob = uuid("Bob");
        String cat = uuid("Cat");
        int m = server.mark();
        String match = reserve();
        server.send("join Bob", "join Cat");
        server.await(m, "Arena COUNTDOWN -> RUNNING");
        // Bob breaks the Tide core with his sword (core.hp 1).
        server.send("hit Bob 70 67 0");
        Predicate<Messages.MatchResult> ours = r -> r.matchId().equals(match);
        Messages.MatchResult result = awaitHeard(Messages.MatchResult.class, ours);
        // Breaking the core ends the match with reason core, team 0 first and team 1 second.
        assertEquals(List.of("core", 0, 1, 2), List.of(result.reason(), result.winnerTeam(),
                result.teams().get(0).placement(), result.teams().get(1).placement()));
        // Resent until it is recorded.
        awaitCount(ours, 2);
        // Recording the match tells each player the rating change given in the proxy's message,
        // under the prefix set by the reload in test 3.
        proxy.publish(new Messages.MatchRecorded(match, "duo", 1, result.endedAt(), 0, List.of(
                new Messages.EloChange(UUID.fromString(bob), "Bob", 1000, 1012, 12),
                new Messages.EloChange(UUID.fromString(cat), "Cat", 1000, 993, -7))));
        server.await(m, "[Bob] Siege Test » Rating 1000 → 1012 (+12)");
        server.await(m, "[Cat] Siege Test » Rating 1000 → 993 (-7)");
        long sent = heard.stream().filter(x -> x instanceof Messages.MatchResult r && ours.test(r)).count();
        // After waiting 1.5 s, past the one-second retry, the count of results must not have
        // grown, because resending stops once the match is recorded.
        Thread.sleep(1500);
        assertEquals(sent, heard.stream().filter(x -> x instanceof Messages.MatchResult r && ours.test(r)).count());

        // The reset sends the players to the lobby and the arena waits again.
        for (String player : List.of(bob, cat)) {
            awaitHeard(Messages.PlayerSend.class, s -> s.uuid().toString().equals(player) && s.message().equals("Match finished"));
        }
        Messages.ServerState waiting = beat(s -> s.status() == ArenaStatus.WAITING);
        assertNull(waiting.matchId());

        // Drained: the server shuts down once it is empty.
        proxy.publish(new Messages.ArenaControl(ID, "drain"));
        beat(s -> s.status() == ArenaStatus.DRAINING);
        server.send("quit Bob", "quit Cat", "quit Ada");
        server.await(m, "Drained and empty, shutting down");
        assertTrue(server.exited(20));
    }

    // --- helpers ------------------------------------------------------------------------------

    static final Messages.TeamAssign[] BOB_CAT = {team(0, "Bob"), team(1, "Cat")};

    /** Publishes a match.assign for this arena as the proxy does; returns the match id. */
    static String assign(String mode, Messages.TeamAssign... teams) {
        // Match ids carry the run prefix plus six random characters.
        String id = "m-" + RUN + "-" + UUID.randomUUID().toString().substring(0, 6);
        proxy.publish(new Messages.MatchAssign(id, ID, mode, 1, List.of(teams), 0));
        return id;
    }

    /** Bob against Cat in duo, once the arena advertises it. */
    static String reserve() throws InterruptedException {
        String id = assign("duo", BOB_CAT);
        // Returns only once the heartbeat carries the new id, so the joins that follow meet a
        // reserved arena.
        beat(s -> id.equals(s.matchId()));
        return id;
    }

    static String refusal(String mode, Messages.TeamAssign... teams) throws InterruptedException {
        String id = assign(mode, teams);
        // The arena answers a refused assignment with a MatchCancelled for that id, and its reason
        // is returned.
        return awaitHeard(Messages.MatchCancelled.class, c -> c.matchId().equals(id)).reason();
    }

    /**
     * Scans everything heard so far, in publish order, every 50 ms for up to 15 seconds (300
     * rounds) and returns the first match, and the failure lists all heard messages.
     */
    static <T extends Message> T awaitHeard(Class<T> type, Predicate<T> test) throws InterruptedException {
        for (int i = 0; i < 300; i++) {
            for (Message x : heard) if (type.isInstance(x) && test.test(type.cast(x))) return type.cast(x);
            Thread.sleep(50);
        }
        throw new AssertionError("the arena never published the expected " + type.getSimpleName() + "; it published " + heard);
    }

    /**
     * Waits up to 5 seconds for at least count results passing the test, which the retry must
     * produce.
     */
    static void awaitCount(Predicate<Messages.MatchResult> test, int count) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            if (heard.stream().filter(x -> x instanceof Messages.MatchResult r && test.test(r)).count() >= count) return;
            Thread.sleep(50);
        }
        throw new AssertionError("the result was not resent");
    }

    /** The arena's heartbeat once it matches. */
    static Messages.ServerState beat(Predicate<Messages.ServerState> test) throws InterruptedException {
        Messages.ServerState s = null;
        for (int i = 0; i < 200; i++) {
            String json = proxy.withRedis(j -> j.get(Keys.server(ID)));
            s = json == null ? null : Codec.decodeAs(json, Messages.ServerState.class);
            if (s != null && test.test(s)) return s;
            Thread.sleep(50);
        }
        throw new AssertionError("heartbeat " + s);
    }

    /**
     * The text must be present, so an edit that would change nothing fails the test instead.
     */
    static void replace(Path file, String from, String to) throws java.io.IOException {
        String text = Files.readString(file);
        assertTrue(text.contains(from), file + " holds " + from);
        Files.writeString(file, text.replace(from, to));
    }
}
