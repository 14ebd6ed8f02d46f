/*
 * Sets up the whole class once. It recreates the MariaDB database arenanet_test_proxy, migrates it
 * and seeds one duo rating for QRated, clears the maintenance flag in Redis database 5, and starts
 * heartbeats for one lobby and one arena. It then writes the plugin config, copies the packaged
 * jar from target and starts VelocityStandIn. Tests drive players through console lines ("join",
 * "as Name /cmd", "quit") and bus messages. They check results through expect, Redis keys,
 * published messages, captured command replies and the metrics endpoint. All tests share one
 * proxy, so each quits its players and undoes maintenance or config changes.
 */
package link.systemlukas.arenanet.proxy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.velocitypowered.api.command.CommandSource;
import com.velocitypowered.api.permission.Tristate;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ProxyServer;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;
import java.util.function.Supplier;

import link.systemlukas.arenanet.common.HeartbeatPublisher;
import link.systemlukas.arenanet.common.RedisBus;
import link.systemlukas.arenanet.common.elo.Seasons;
import link.systemlukas.arenanet.protocol.ArenaStatus;
import link.systemlukas.arenanet.protocol.Keys;
import link.systemlukas.arenanet.protocol.Message;
import link.systemlukas.arenanet.protocol.Messages;
import link.systemlukas.arenanet.protocol.ServerRole;
import link.systemlukas.arenanet.stats.Migrator;
import link.systemlukas.arenanet.stubs.velocity.VelocityStandIn;

import net.kyori.adventure.text.Component;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.mariadb.jdbc.MariaDbDataSource;

/** The proxy jobs, run through the packaged plugin jar in the Velocity stand-in, with Redis db 5 and MariaDB. */
class ProxyJobsIT {
    /**
     * Database 5 of the local Redis; maintenance is cleared here at startup and stays off between
     * tests.
     */
    static final String REDIS = "redis://127.0.0.1:6379/5";
    static final String LOBBY = "pxt-lobby-1";
    static final String ARENA = "pxt-arena-1";

    @TempDir
    static Path dir;
    static VelocityStandIn standIn;
    static ProxyServer proxy;
    static RedisBus bus;
    static ServerSocket lobbySocket;
    static int metricsPort;
    /**
     * The arena heartbeat reads this reference on every beat, so setArena changes what the next
     * beat reports.
     */
    static final AtomicReference<Messages.ServerState> arena = new AtomicReference<>();
    /**
     * Order matters: index 0 is the lobby and index 1 the arena, and setArena depends on that.
     */
    static final List<HeartbeatPublisher> beats = new ArrayList<>();
    /**
     * Every message the bus hears, appended from the bus thread, hence copy-on-write.
     */
    static final List<Message> heard = new CopyOnWriteArrayList<>();
    /**
     * Per player, the messages taken from the proxy that no expect has consumed yet.
     */
    static final Map<String, List<String>> received = new HashMap<>();

    @BeforeAll
    static void start() throws Exception {
        try (Connection c = DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/", "arenanet", "arenanet");
             Statement st = c.createStatement()) {
            // Dropping and recreating gives an empty schema on every run, which Migrator then
            // builds up.
            st.execute("DROP DATABASE IF EXISTS arenanet_test_proxy");
            st.execute("CREATE DATABASE arenanet_test_proxy");
            MariaDbDataSource db = new MariaDbDataSource("jdbc:mariadb://127.0.0.1:3306/arenanet_test_proxy");
            db.setUser("arenanet");
            db.setPassword("arenanet");
            new Migrator(db).migrate();
            // Seeds QRated's duo rating at 1400 for the current season; the queue test later
            // expects 1400 for QRated and 1000 for the unrated QPlain.
            try (PreparedStatement ps = c.prepareStatement("INSERT INTO arenanet_test_proxy.an_ratings"
                    + " VALUES (?, 'duo', ?, 1400, 1400, 10, 6, 4, 0, 0, 0, NOW(3))")) {
                ps.setString(1, uuid("QRated").toString());
                // The season id is computed from the current time, so the row falls in the season
                // in force while the test runs.
                ps.setInt(2, Seasons.idOf(System.currentTimeMillis()));
                ps.executeUpdate();
            }
        }
        bus = new RedisBus(REDIS, "proxy-test");
        // The listener is attached before start so nothing published after connecting is lost.
        bus.onMessage(ok -> heard.add(ok.message()));
        bus.start();
        bus.withRedis(j -> j.del(Keys.maintenance()));
        // A real listening socket whose port the lobby heartbeat announces; it stays open until
        // stop.
        lobbySocket = new ServerSocket(0);
        beat(state(LOBBY, ServerRole.LOBBY, lobbySocket.getLocalPort(), ArenaStatus.WAITING, null));
        arena.set(state(ARENA, ServerRole.ARENA, 25570, ArenaStatus.WAITING, null));
        beat(arena::get);

        // The port is reserved only to learn a free number, then released for the plugin's metrics
        // server.
        try (ServerSocket free = new ServerSocket(0)) {
            metricsPort = free.getLocalPort();
        }
        Path plugins = Files.createDirectories(dir.resolve("plugins/arenanet"));
        // Every jar in target matching the glob is copied into plugins.
        try (var jars = Files.newDirectoryStream(Path.of("target"), "arenanet-proxy-*.jar")) {
            for (Path jar : jars) {
                Files.copy(jar, dir.resolve("plugins").resolve(jar.getFileName()));
            }
        }
        // Short queue timings keep the tests fast. The staff entry is the offline UUID of "Staff",
        // and the trailing "" ends the file with a newline.
        Files.writeString(plugins.resolve("config.yml"), String.join("\n",
                "redis:", "  url: \"" + REDIS + "\"",
                "queue:", "  tick-millis: 200", "  window-start: 1000", "  partial-start-seconds: 1", "  assign-hold-seconds: 1",
                "db:", "  url: \"jdbc:mariadb://127.0.0.1:3306/arenanet_test_proxy\"", "  user: arenanet", "  password: arenanet",
                "metrics:", "  port: " + metricsPort,
                "permissions:", "  staff: [\"" + uuid("Staff") + "\"]", ""));
        standIn = new VelocityStandIn();
        proxy = standIn.proxy();
        standIn.start(dir.resolve("plugins"));
        // The backends come only from the heartbeats, so nothing can run until the proxy has
        // registered both.
        await("the backends are registered", () -> proxy.getServer(LOBBY).isPresent() && proxy.getServer(ARENA).isPresent());
    }

    @AfterAll
    static void stop() throws IOException {
        proxy.shutdown();
        beats.forEach(HeartbeatPublisher::close);
        bus.close();
        lobbySocket.close();
    }

    /**
     * The offline-mode id is a name-based UUID of "OfflinePlayer:" plus the name, so tests can
     * compute the same ids the proxy assigns.
     */
    static UUID uuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    static Messages.ServerState state(String id, ServerRole role, int port, ArenaStatus status, String matchId) {
        return new Messages.ServerState(id, role, "127.0.0.1", port, status, null, null, matchId, 0, 24, 20.0, 5.0,
                100, 1000, System.currentTimeMillis(), "1.0.0");
    }

    static HeartbeatPublisher beat(Supplier<Messages.ServerState> state) {
        HeartbeatPublisher hb = new HeartbeatPublisher(bus, state);
        // The publisher starts at once and is recorded so stop closes it.
        hb.start();
        beats.add(hb);
        return hb;
    }

    static HeartbeatPublisher beat(Messages.ServerState state) {
        return beat(() -> state);
    }

    static void setArena(ArenaStatus status, String matchId) {
        arena.set(state(ARENA, ServerRole.ARENA, 25570, status, matchId));
        // beatNow pushes the new state right away instead of waiting for the next periodic beat.
        beats.get(1).beatNow();
    }

    static void await(String what, Supplier<Boolean> condition) {
        long end = System.currentTimeMillis() + 10_000;
        // Polls every 50 ms for up to 10 s; fail throws, which ends the loop.
        while (!condition.get()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting until " + what);
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    static void run(String line) {
        standIn.console(line);
    }

    static Player join(String name) {
        run("join " + name);
        // orElseThrow fails the test if the proxy refused the login, for example during
        // maintenance.
        return proxy.getPlayer(name).orElseThrow();
    }

    static String server(String name) {
        // Null when the player is offline or not connected to any backend.
        return proxy.getPlayer(name).flatMap(Player::getCurrentServer).map(c -> c.getServerInfo().getName()).orElse(null);
    }

    /** Waits until the player received a message containing the text; drops the messages up to it. */
    static String expect(String name, String text) {
        // Messages drained from the proxy but not matched stay in seen for later calls. A match at
        // index i clears indexes 0..i, e.g. [a, b, c] with the text in b leaves [c], so an older
        // message cannot satisfy the next expect.
        List<String> seen = received.computeIfAbsent(name, k -> new ArrayList<>());
        String[] found = new String[1];
        await(name + " hears '" + text + "' (so far " + seen + ")", () -> {
            proxy.getPlayer(name).ifPresent(p -> seen.addAll(p.takeReceived()));
            for (int i = 0; i < seen.size(); i++) {
                if (seen.get(i).contains(text)) {
                    found[0] = seen.get(i);
                    seen.subList(0, i + 1).clear();
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    static String redis(String key) {
        return bus.withRedis(j -> j.get(key));
    }

    static <T extends Message> T published(Class<T> type, Predicate<T> match) {
        Object[] found = new Object[1];
        await("a " + type.getSimpleName() + " is published", () -> {
            // Searches everything heard since startup or the last clear and returns the first
            // match, so a message published before the call also counts.
            found[0] = heard.stream().filter(type::isInstance).map(type::cast).filter(match).findFirst().orElse(null);
            return found[0] != null;
        });
        return type.cast(found[0]);
    }

    /** Runs a console command and returns what it answered. */
    static List<String> console(String line) {
        List<String> out = new CopyOnWriteArrayList<>();
        // A throwaway source that is granted every permission and records each reply as plain
        // text.
        proxy.getCommandManager().execute(new CommandSource() {
            @Override
            public void sendMessage(Component message) {
                out.add(ProxyServer.plain(message));
            }

            @Override
            public Tristate getPermissionValue(String permission) {
                return Tristate.TRUE;
            }
        }, line);
        return out;
    }

    @Test
    void backendSyncRegistersMovesAndDropsServers() throws Exception {
        // A lobby that is not in the config appears at port 25601 and then keeps its id while
        // moving to 25602.
        AtomicReference<Messages.ServerState> moving = new AtomicReference<>(state("pxt-lobby-9", ServerRole.LOBBY, 25601, ArenaStatus.WAITING, null));
        HeartbeatPublisher hb = beat(moving::get);
        await("the new lobby is registered", () -> proxy.getServer("pxt-lobby-9").isPresent());
        moving.set(state("pxt-lobby-9", ServerRole.LOBBY, 25602, ArenaStatus.WAITING, null));
        hb.beatNow();
        await("the moved lobby is registered at its new port", () -> proxy.getServer("pxt-lobby-9")
                .filter(s -> s.getServerInfo().getAddress().getPort() == 25602).isPresent());
        // Closing the publisher stops its beats; the proxy must then drop the server while the
        // original lobby stays.
        hb.close();
        await("the vanished lobby is dropped", () -> proxy.getServer("pxt-lobby-9").isEmpty());
        assertTrue(proxy.getServer(LOBBY).isPresent());
    }

    @Test
    void loginRoutesToALobbyAndMaintenanceTurnsPlayersAway() {
        join("LoginA");
        assertEquals(LOBBY, server("LoginA"));
        var ping = proxy.ping();
        assertTrue(ProxyServer.plain(ping.description()).contains("Core Siege network"), ProxyServer.plain(ping.description()));
        assertEquals("ArenaNet 1.21.x", ping.version().name());
        assertEquals(proxy.getPlayerCount(), ping.online());
        assertEquals(200, ping.max());
        try {
            // The reason "Testing" is given. LoginB is refused, while Staff, listed under
            // permissions.staff, still gets through to the lobby.
            run("arenanet maintenance on Testing");
            run("join LoginB");
            assertTrue(proxy.getPlayer("LoginB").isEmpty());
            join("Staff");
            assertEquals(LOBBY, server("Staff"));
            assertTrue(ProxyServer.plain(proxy.ping().description()).contains("Maintenance"));
        } finally {
            // In finally so that later tests on the shared proxy never start under maintenance.
            run("arenanet maintenance off");
        }
        run("join LoginB");
        assertEquals(LOBBY, server("LoginB"));
        List.of("LoginA", "LoginB", "Staff").forEach(n -> run("quit " + n));
    }

    @Test
    void queueJoinsLeavesMatchesConfirmsAndRequeues() {
        join("QPlain");
        UUID plain = uuid("QPlain");
        run("as QPlain /queue join duo");
        expect("QPlain", "You joined the duo queue.");
        // The queue-of value starts with the mode followed by "|".
        await("queue-of is written", () -> String.valueOf(redis(Keys.queueOf(plain))).startsWith("duo|"));
        run("as QPlain /queue status");
        expect("QPlain", "Queue duo: waited");
        run("as QPlain /queue leave");
        expect("QPlain", "You left the queue.");
        await("queue-of is deleted", () -> redis(Keys.queueOf(plain)) == null);
        run("as QPlain /queue status");
        expect("QPlain", "You are not in a queue.");

        join("QRated");
        run("as QRated /queue join duo");
        // QRated and QPlain make a duo, and the only arena is ARENA.
        run("as QPlain /queue join duo");
        expect("QPlain", "Match found on " + ARENA);
        Messages.MatchAssign assign = published(Messages.MatchAssign.class, m -> m.teams().stream()
                .anyMatch(t -> t.players().stream().anyMatch(p -> p.uuid().equals(plain))));
        assertEquals(ARENA, assign.arenaId());
        Map<UUID, Integer> elo = new HashMap<>();
        assign.teams().forEach(t -> t.players().forEach(p -> elo.put(p.uuid(), p.elo())));
        assertEquals(Map.of(uuid("QRated"), 1400, plain, 1000), elo);
        assertEquals(ARENA, server("QRated"));
        assertTrue(redis(Keys.queueStats("duo")).contains("\"mode\":\"duo\""));
        // The last status line ends with the pending count. It reads 1 until the arena heartbeat
        // shows COUNTDOWN with this match id, then 0.
        await("the assignment is pending", () -> console("arenanet status").getLast().endsWith("pending 1"));
        setArena(ArenaStatus.COUNTDOWN, assign.matchId());
        await("the arena confirms", () -> console("arenanet status").getLast().endsWith("pending 0"));

        run("as QPlain /lobby");
        run("as QRated /lobby");
        // The arena goes back to WAITING with no match so it can take the second match.
        setArena(ArenaStatus.WAITING, null);
        run("as QRated /queue join duo");
        expect("QRated", "You joined the duo queue.");
        run("as QPlain /queue join duo");
        expect("QPlain", "Match found on " + ARENA);
        // The second assignment is found by a match id that differs from the first.
        Messages.MatchAssign second = published(Messages.MatchAssign.class, m -> !m.matchId().equals(assign.matchId()));
        // A roster-timeout cancel sends QPlain back to the lobby and puts it in the queue again.
        bus.publish(new Messages.MatchCancelled(second.matchId(), ARENA, "roster-timeout"));
        expect("QPlain", "Match cancelled (players did not arrive); you are back in the queue.");
        assertEquals(LOBBY, server("QPlain"));
        await("queue-of is written again", () -> redis(Keys.queueOf(plain)) != null);
        run("quit QPlain");
        run("quit QRated");
    }

    @Test
    void partiesInviteDeclineAcceptListPromoteKickQueueLeaveAndDisband() {
        List.of("PA", "PB", "PC").forEach(ProxyJobsIT::join);
        run("as PA /party invite PB");
        expect("PA", "Invited PB");
        expect("PB", "PA invited you to a party");
        run("as PB /party decline");
        expect("PA", "PB declined your invite.");
        run("as PA /party list");
        expect("PA", "You are not in a party.");
        run("as PC /party invite PA");
        run("as PA /party accept");
        expect("PA", "You joined PC's party.");
        Messages.PartyUpdate joined = published(Messages.PartyUpdate.class, u -> u.op().equals("joined") && u.members().contains(uuid("PA")));
        // The party-of key of a member holds the party id announced in the PartyUpdate.
        assertEquals(joined.partyId(), redis(Keys.partyOf(uuid("PA"))));
        run("as PC /party invite PB");
        run("as PB /party accept PC");
        expect("PA", "PB joined the party.");
        run("as PB /party list");
        expect("PB", "Party (3/4):");
        expect("PB", " * PC (leader)");
        run("as PC /party promote PA");
        expect("PB", "PA now leads the party.");
        run("as PA /party kick PB");
        expect("PB", "You were removed from the party.");
        // Kicking removes the member's party-of key as well.
        await("PB's party key is deleted", () -> redis(Keys.partyOf(uuid("PB"))) == null);

        run("as PA /queue join squad");
        // After PB's kick the party is PA and PC. A queue join by PA enters both and tells the
        // other member.
        expect("PC", "Your party of 2 joined the squad queue.");
        run("as PA /queue leave");
        expect("PC", "PA took your party out of the queue.");
        // The leader leaving a two-member party disbands it for the one left.
        run("as PC /party leave");
        expect("PA", "The party was disbanded.");
        run("as PA /party invite PB");
        run("as PB /party accept");
        expect("PA", "PB joined the party.");
        run("as PA /party disband");
        expect("PB", "The party was disbanded.");
        published(Messages.PartyUpdate.class, u -> u.op().equals("disbanded") && u.members().contains(uuid("PB")));
        await("the party keys are deleted", () -> redis(Keys.partyOf(uuid("PA"))) == null && redis(Keys.partyOf(uuid("PB"))) == null);

        // An inviter left alone when the invite goes otherwise (the invited one quits, or joins another party) has no party.
        run("as PB /party invite PC");
        expect("PB", "Invited PC");
        // PC quitting ends the pending invite, and PB is not left in a party of one.
        run("quit PC");
        run("as PB /party list");
        expect("PB", "You are not in a party.");
        join("PC");
        // PA has two invites, one from PB and one from PC. Accepting PC's leaves PB without a
        // party.
        run("as PB /party invite PA");
        run("as PC /party invite PA");
        expect("PA", "PC invited you to a party");
        run("as PA /party accept PC");
        expect("PA", "You joined PC's party.");
        run("as PB /party list");
        expect("PB", "You are not in a party.");
        List.of("PA", "PB", "PC").forEach(n -> run("quit " + n));
    }

    @Test
    void lobbyCommandPlayerSendAndPlayerCommand() {
        Player p = join("LSend");
        run("as LSend /lobby");
        expect("LSend", "You are already in a lobby.");
        // The player is moved straight to the arena so that the next /lobby really sends them
        // back.
        p.createConnectionRequest(proxy.getServer(ARENA).orElseThrow()).fireAndForget();
        run("as LSend /lobby");
        expect("LSend", "Sending you to a lobby...");
        assertEquals(LOBBY, server("LSend"));

        p.createConnectionRequest(proxy.getServer(ARENA).orElseThrow()).fireAndForget();
        // The reason is shown behind "ARENA | " with its angle brackets removed, e.g. "GG <well>
        // played" appears as "GG well played".
        bus.publish(new Messages.PlayerSend(p.getUniqueId(), "lobby", "GG <well> played"));
        expect("LSend", "ARENA | GG well played");
        assertEquals(LOBBY, server("LSend"));

        p.createConnectionRequest(proxy.getServer(ARENA).orElseThrow()).fireAndForget();
        bus.publish(new Messages.PlayerCommand(p.getUniqueId(), "/lobby"));
        expect("LSend", "Sending you to a lobby...");
        assertEquals(LOBBY, server("LSend"));
        // PlayerCommand runs lines both with and without a leading slash.
        bus.publish(new Messages.PlayerCommand(p.getUniqueId(), "/queue join clash"));
        expect("LSend", "You joined the clash queue.");
        bus.publish(new Messages.PlayerCommand(p.getUniqueId(), "party list"));
        expect("LSend", "You are not in a party.");
        bus.publish(new Messages.PlayerCommand(p.getUniqueId(), "queue leave"));
        expect("LSend", "You left the queue.");
        run("quit LSend");
    }

    @Test
    void adminReloadsSwitchesMaintenanceAndReportsStatus() throws IOException {
        // Clearing heard makes published match only this test's Maintenance message.
        heard.clear();
        join("AdminWatch");
        List<String> status = console("an status");
        assertTrue(status.getFirst().contains("maintenance off | redis up"), status.toString());
        assertTrue(status.stream().anyMatch(l -> l.startsWith(ARENA + " arena ")), status.toString());
        try {
            // Without a reason, "Scheduled maintenance" is used, and the Redis hash stores enabled
            // 1 with that reason.
            console("arenanet maintenance on");
            expect("AdminWatch", "Maintenance enabled: Scheduled maintenance");
            await("the flag is stored", () -> Map.of("enabled", "1", "reason", "Scheduled maintenance")
                    .equals(bus.withRedis(j -> j.hgetAll(Keys.maintenance()))));
            published(Messages.Maintenance.class, Messages.Maintenance::enabled);
            run("as AdminWatch /queue join duo");
            expect("AdminWatch", "Queueing is paused for maintenance.");
        } finally {
            // Turning maintenance off replies with exactly one line, and it runs in finally so the
            // flag is reset even if a check fails.
            assertEquals(List.of("[Arena] Maintenance is off."), console("arenanet maintenance off"));
        }
        expect("AdminWatch", "Maintenance disabled.");
        // Turning off keeps the hash and sets enabled to "0" rather than deleting the key.
        await("the flag is cleared", () -> "0".equals(bus.withRedis(j -> j.hget(Keys.maintenance(), "enabled"))));
        // A bare "maintenance" without on or off prints the usage line.
        assertEquals("[Arena] Usage: /arenanet status | reload | maintenance on|off [reason]", console("an maintenance").getFirst());

        Path config = dir.resolve("plugins/arenanet/config.yml");
        String original = Files.readString(config);
        try {
            // Setting motd.version-name and reloading changes the version name shown in the ping.
            Files.writeString(config, original + "motd:\n  version-name: Reloaded\n");
            assertEquals(List.of("[Arena] Configuration reloaded."), console("an reload"));
            assertEquals("Reloaded", proxy.ping().version().name());
            // An unknown key makes reload refuse, and the previous settings stay in force, so the
            // ping still shows "Reloaded".
            Files.writeString(config, original + "extra: 1\n");
            assertEquals(List.of("[Arena] Reload refused:", " - unknown setting 'extra'"), console("an reload"));
            assertEquals("Reloaded", proxy.ping().version().name());
        } finally {
            // The original file is restored and reloaded so later tests see the starting config.
            Files.writeString(config, original);
            console("an reload");
        }
        run("quit AdminWatch");
    }

    @Test
    void metricsEndpointServesTheProxyFigures() {
        HttpClient http = HttpClient.newHttpClient();
        String[] body = new String[1];
        // An IO error counts as "not serving yet". The body is kept only once it carries the
        // lobby's ping figure, and the later checks read that body.
        await("the backend ping is exported", () -> {
            try {
                body[0] = http.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + metricsPort + "/metrics")).build(),
                        HttpResponse.BodyHandlers.ofString()).body();
            } catch (IOException | InterruptedException e) {
                return false;
            }
            return body[0].contains("arenanet_proxy_backend_ping_ms{server=\"" + LOBBY + "\"}");
        });
        assertTrue(body[0].contains("arenanet_redis_connected 1.0"), body[0]);
        assertTrue(body[0].contains("arenanet_servers{role=\"lobby\",status=\"WAITING\"}"), body[0]);
        assertTrue(body[0].contains("arenanet_queue_players{mode=\"duo\"}"), body[0]);
        assertTrue(body[0].contains("# TYPE arenanet_queue_wait_seconds histogram"), body[0]);
    }
}
