/*
 * Tests the stats service end to end by running StatsMain as a separate JVM. Match results go in
 * over the Redis bus; confirmations come back on the same bus; database rows are read back
 * directly over JDBC; and counters are scraped from the service's HTTP metrics endpoint. The
 * service reaches MariaDB only through Relay, so a test can cut its database link. One process,
 * one database and one confirmation queue are shared by all tests. Each test therefore uses fresh
 * players and reads counters as differences from a baseline, because counters build up across
 * tests run in any order.
 */
package link.systemlukas.arenanet.stats;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.mariadb.jdbc.MariaDbDataSource;

import link.systemlukas.arenanet.common.RedisBus;
import link.systemlukas.arenanet.common.elo.Seasons;
import link.systemlukas.arenanet.protocol.Keys;
import link.systemlukas.arenanet.protocol.Messages.MatchRecorded;
import link.systemlukas.arenanet.protocol.Messages.MatchResult;
import link.systemlukas.arenanet.protocol.Messages.PlayerResult;
import link.systemlukas.arenanet.protocol.Messages.TeamResult;

/** Runs StatsMain as its own process against the local Redis (db 6) and MariaDB, reached through a cuttable relay. */
class StatsServiceTest {
    /**
     * Dropped and recreated at startup, so each run starts with an empty schema that the service
     * migrates itself.
     */
    private static final String DB = "arenanet_test_stats";
    private static final String REDIS = "redis://127.0.0.1:6379/6";
    private static final HttpClient HTTP = HttpClient.newHttpClient();
    /**
     * Collects confirmations from every test; recorded() discards the ones it is not waiting for.
     */
    private static final LinkedBlockingQueue<MatchRecorded> RECORDED = new LinkedBlockingQueue<>();
    private static Relay relay;
    private static Process stats;
    private static RedisBus arena;
    private static int metricsPort;

    @BeforeAll
    static void start() throws Exception {
        // An empty database name connects without a schema, so the test database can be dropped
        // and created.
        try (Connection c = db(""); Statement s = c.createStatement()) {
            s.execute("DROP DATABASE IF EXISTS " + DB);
            s.execute("CREATE DATABASE " + DB);
        }
        relay = new Relay();
        // Binding port 0 picks a free port; the socket is closed again so the child process can
        // bind it.
        try (ServerSocket free = new ServerSocket(0)) {
            metricsPort = free.getLocalPort();
        }
        // Uses the test JVM's own java binary and classpath, so StatsMain and its dependencies
        // load as they are.
        ProcessBuilder pb = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), StatsMain.class.getName());
        // The database URL points at the relay port, not 3306, so cutting the relay reaches the
        // service. The short retry bounds of 100 to 400 ms let the outage test recover quickly.
        pb.environment().putAll(Map.of("ARENANET_REDIS_URL", REDIS,
                "ARENANET_DB_URL", "jdbc:mariadb://127.0.0.1:" + relay.server.getLocalPort() + "/" + DB,
                "ARENANET_DB_USER", "arenanet", "ARENANET_DB_PASSWORD", "arenanet",
                "ARENANET_METRICS_PORT", Integer.toString(metricsPort),
                "ARENANET_STATS_RETRY_MIN_MS", "100", "ARENANET_STATS_RETRY_MAX_MS", "400"));
        // Child output, errors included, goes to the log file named in await's failure message.
        stats = pb.redirectErrorStream(true).redirectOutput(new File("target/stats-service.log")).start();
        arena = new RedisBus(REDIS, "test-arena");
        // Registers the handler before start so no confirmation is missed.
        arena.on(MatchRecorded.class, RECORDED::add);
        arena.start();
        // Waits until both this bus and the service report a Redis connection, so no test
        // publishes before the service listens. A missing series reads as 0.
        await(() -> arena.connected() && metric("arenanet_redis_connected") == 1);
    }

    @AfterAll
    static void stop() throws Exception {
        // Asks the process to stop, then waits at most 10 seconds for it.
        if (stats != null) {
            stats.destroy();
            stats.waitFor(10, TimeUnit.SECONDS);
        }
        if (arena != null) {
            arena.close();
        }
        // Closing the listening socket ends the relay's accept loop.
        relay.server.close();
    }

    @Test
    void validResultIsRecordedWithRatingsAndConfirmed() throws Exception {
        // Fresh players keep ratings written by other tests out of these assertions.
        UUID[] p = players();
        MatchResult first = result(p);
        arena.publish(first);
        MatchRecorded m = recorded(first.matchId());
        assertEquals(Seasons.idOf(first.endedAt()), m.season());
        // One rating change per player; the checks below read them in the order the players are
        // listed.
        assertEquals(4, m.changes().size());
        // Player 0 starts at 1000 and, on the winning team, gains; index 2 is player 2 on the
        // losing team.
        assertTrue(m.changes().get(0).before() == 1000 && m.changes().get(0).delta() > 0);
        assertTrue(m.changes().get(2).delta() < 0);
        // End minus start is 600 000 ms, stored as 600 seconds; team 0 is the winner.
        assertEquals("600 0", row("SELECT duration_s, winner_team FROM an_matches WHERE id = ?", first.matchId()));
        assertEquals("4", row("SELECT COUNT(*) FROM an_match_players WHERE match_id = ?", first.matchId()));
        assertEquals("1", row("SELECT COUNT(*) FROM an_seasons WHERE id = ?", m.season()));
        assertEquals("P0", row("SELECT name FROM an_players WHERE uuid = ?", p[0].toString()));
        LocalDate day = Instant.ofEpochMilli(first.endedAt()).atZone(ZoneOffset.UTC).toLocalDate();
        // Expects the played key for player 3 on the match's UTC day to outlive 129 000 seconds.
        long ttl = arena.withRedis(j -> j.ttl(Keys.played(p[3], day)));
        assertTrue(ttl > 129_000, "played flag ttl " + ttl);

        MatchResult second = result(p);
        arena.publish(second);
        MatchRecorded again = recorded(second.matchId());
        // The second match starts from the rating the first one ended with.
        assertEquals(m.changes().get(0).after(), again.changes().get(0).before());
        // Player 0 scores 3 kills per match, so two matches give 6, with 2 wins and 0 losses.
        assertEquals(again.changes().get(0).after() + " 2 2 0 6",
                row("SELECT elo, matches, wins, losses, kills FROM an_ratings WHERE uuid = ? AND mode = 'duo'", p[0].toString()));
        assertEquals("2 0 2", row("SELECT matches, wins, losses FROM an_ratings WHERE uuid = ?", p[3].toString()));
    }

    @Test
    void invalidResultIsRejectedCountedAndNotWritten() throws Exception {
        // Baselines, since counters keep what earlier tests added; a series not yet present reads
        // as 0.
        double unknownMode = metric("arenanet_stats_results_rejected_total{reason=\"unknown_mode\"}");
        double badId = metric("arenanet_stats_results_rejected_total{reason=\"bad_match_id\"}");
        UUID[] p = players();
        MatchResult valid = result(p);
        MatchResult invalid = new MatchResult(UUID.randomUUID().toString(), "arena-t", "solo", "map",
                valid.startedAt(), valid.endedAt(), 0, "core", valid.teams());
        // A null match id, expected to count as bad_match_id.
        arena.publish(new MatchResult(null, "arena-t", "duo", "map", 1, 2, 0, "core", valid.teams()));
        arena.publish(invalid);
        // The valid result goes last, so once it is confirmed the two before it have been handled,
        // provided results are processed in publish order.
        arena.publish(valid);
        recorded(valid.matchId());
        assertEquals(unknownMode + 1, metric("arenanet_stats_results_rejected_total{reason=\"unknown_mode\"}"));
        assertEquals(badId + 1, metric("arenanet_stats_results_rejected_total{reason=\"bad_match_id\"}"));
        assertEquals("0", row("SELECT COUNT(*) FROM an_matches WHERE id = ?", invalid.matchId()));
        // A count of 1 shows that neither rejected result touched player 0's rating.
        assertEquals("1", row("SELECT matches FROM an_ratings WHERE uuid = ?", p[0].toString()));
    }

    @Test
    void duplicateResultIsConfirmedAgainButNotCounted() throws Exception {
        UUID[] p = players();
        MatchResult r = result(p);
        arena.publish(r);
        MatchRecorded first = recorded(r.matchId());
        double recordedTotal = metric("arenanet_stats_matches_recorded_total");
        double duplicates = metric("arenanet_stats_results_duplicate_total");
        // Republishes the same match id.
        arena.publish(r);
        MatchRecorded again = recorded(r.matchId());
        assertEquals(first.endedAt(), again.endedAt());
        // Compared as sets, so the order of the changes does not matter.
        assertEquals(new HashSet<>(first.changes()), new HashSet<>(again.changes()));
        assertEquals(duplicates + 1, metric("arenanet_stats_results_duplicate_total"));
        assertEquals(recordedTotal, metric("arenanet_stats_matches_recorded_total"));
        // Still one match and one win, so the duplicate was not rated again.
        assertEquals("1 1", row("SELECT matches, wins FROM an_ratings WHERE uuid = ?", p[0].toString()));
    }

    @Test
    void resultWaitsOutDatabaseOutageAndIsRecordedOnceItAnswers() throws Exception {
        double errors = metric("arenanet_stats_db_errors_total");
        MatchResult r = result(players());
        // Cut before publishing, so the service's first write fails.
        relay.cut(true);
        try {
            arena.publish(r);
            // Waits until the service has counted an error and reports the database down.
            await(() -> metric("arenanet_stats_db_errors_total") > errors && metric("arenanet_stats_db_up") == 0);
            // The result stays queued while the database is unreachable.
            assertEquals(1, metric("arenanet_stats_queue_depth"));
        } finally {
            // In finally so the database link comes back even if an assertion fails, keeping later
            // tests working.
            relay.cut(false);
        }
        assertEquals(r.matchId(), recorded(r.matchId()).matchId());
        assertEquals(1, metric("arenanet_stats_db_up"));
        assertEquals("1", row("SELECT COUNT(*) FROM an_matches WHERE id = ?", r.matchId()));
    }

    @Test
    void metricsEndpointCountsWhatARecordedResultChanged() throws Exception {
        double recordedTotal = metric("arenanet_stats_matches_recorded_total");
        double rated = metric("arenanet_stats_players_rated_total");
        double deltas = metric("arenanet_stats_elo_delta_abs_count");
        MatchResult r = result(players());
        arena.publish(r);
        recorded(r.matchId());
        assertEquals(recordedTotal + 1, metric("arenanet_stats_matches_recorded_total"));
        assertEquals(rated + 4, metric("arenanet_stats_players_rated_total"));
        assertEquals(deltas + 4, metric("arenanet_stats_elo_delta_abs_count"));
        // The end time in whole seconds, by long division, compared as a double.
        assertEquals(r.endedAt() / 1000, metric("arenanet_stats_last_match_timestamp_seconds"));
        assertEquals(1, metric("arenanet_redis_connected"));
    }

    @Test
    void migratorCreatesOnlyMissingTables() throws Exception {
        try (Connection c = db(""); Statement s = c.createStatement()) {
            s.execute("DROP DATABASE IF EXISTS " + DB + "_schema");
            s.execute("CREATE DATABASE " + DB + "_schema");
        }
        // Connects straight to 3306 with a separate schema, so the main test database's existing
        // tables cannot make the counts zero.
        MariaDbDataSource ds = new MariaDbDataSource("jdbc:mariadb://127.0.0.1:3306/" + DB + "_schema");
        ds.setUser("arenanet");
        ds.setPassword("arenanet");
        Migrator migrator = new Migrator(ds);
        // A fresh schema gets all 5 tables, a second call creates none, and after one table is
        // dropped only that one is created.
        assertEquals(5, migrator.migrate());
        assertEquals(0, migrator.migrate());
        try (Connection c = ds.getConnection(); Statement s = c.createStatement()) {
            s.execute("DROP TABLE an_seasons");
        }
        assertEquals(1, migrator.migrate());
    }

    private static UUID[] players() {
        return new UUID[] {UUID.randomUUID(), UUID.randomUUID(), UUID.randomUUID(), UUID.randomUUID()};
    }

    /** A duo match of ten minutes, ended now: team 0 (players 0, 1) beats team 1 (players 2, 3). */
    private static MatchResult result(UUID[] p) {
        // Ends now so the timestamps fall within what the validator accepts.
        long end = System.currentTimeMillis();
        return new MatchResult(UUID.randomUUID().toString(), "arena-t", "duo", "map", end - 600_000, end, 0, "core", List.of(
                new TeamResult(0, "Red", 1, List.of(new PlayerResult(p[0], "P0", 3, 1, 50, 9), new PlayerResult(p[1], "P1", 0, 2, 0, 1))),
                new TeamResult(1, "Blue", 2, List.of(new PlayerResult(p[2], "P2", 1, 1, 0, 0), new PlayerResult(p[3], "P3", 2, 2, 0, 4)))));
    }

    private static MatchRecorded recorded(String matchId) throws InterruptedException {
        // Polls in 100 ms steps for up to 30 seconds, discarding confirmations for other ids.
        long deadline = System.currentTimeMillis() + 30_000;
        while (System.currentTimeMillis() < deadline) {
            MatchRecorded m = RECORDED.poll(100, TimeUnit.MILLISECONDS);
            if (m != null && matchId.equals(m.matchId())) {
                return m;
            }
        }
        throw new AssertionError("no match.recorded for " + matchId);
    }

    private static Connection db(String name) throws SQLException {
        return DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/" + name, "arenanet", "arenanet");
    }

    /** The first row's columns, space separated. */
    private static String row(String sql, Object param) throws SQLException {
        // Asserts that a row exists; a SQL NULL column shows as "null" in the joined string.
        try (Connection c = db(DB); PreparedStatement ps = c.prepareStatement(sql)) {
            ps.setObject(1, param);
            try (ResultSet rs = ps.executeQuery()) {
                assertTrue(rs.next(), sql);
                StringBuilder b = new StringBuilder();
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                    b.append(i > 1 ? " " : "").append(rs.getString(i));
                }
                return b.toString();
            }
        }
    }

    /**
     * Fetches the whole metrics body on every call; nothing is cached.
     */
    private static String scrape() throws IOException, InterruptedException {
        return HTTP.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + metricsPort + "/metrics")).build(),
                HttpResponse.BodyHandlers.ofString()).body();
    }

    private static double metric(String series) throws IOException, InterruptedException {
        // Matches the exact series, labels included, followed by a space, so a longer series name
        // with the same prefix is not picked up. A missing series gives 0.
        return scrape().lines().filter(l -> l.startsWith(series + " "))
                .mapToDouble(l -> Double.parseDouble(l.substring(series.length() + 1))).findFirst().orElse(0);
    }

    /**
     * Allowed to throw, so await can treat a service that is not yet reachable as not yet ready.
     */
    private interface Check {
        boolean ok() throws Exception;
    }

    private static void await(Check check) throws InterruptedException {
        // Retries every 100 ms for up to 30 seconds, treating an exception like a false result.
        long deadline = System.currentTimeMillis() + 30_000;
        while (System.currentTimeMillis() < deadline) {
            try {
                if (check.ok()) {
                    return;
                }
            } catch (Exception notYet) {
                // the service is not up yet
            }
            Thread.sleep(100);
        }
        throw new AssertionError("condition not met in time; see target/stats-service.log");
    }

    /** Relays TCP to the local MariaDB; while cut it drops every open link and refuses new ones. */
    private static final class Relay {
        /**
         * Listens on loopback only, on a free port, with a backlog of 50.
         */
        final ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        /**
         * Copy-on-write, because the accept thread adds sockets while cut() iterates and clears
         * the list from the test thread.
         */
        final List<Socket> open = new CopyOnWriteArrayList<>();
        /**
         * Volatile, so the accept thread sees a cut set by the test thread.
         */
        volatile boolean cut;

        Relay() throws IOException {
            Thread.ofVirtual().start(() -> {
                while (!server.isClosed()) {
                    try {
                        Socket in = server.accept();
                        // While cut, a new connection is closed at once, so the service sees the
                        // database as refusing.
                        if (cut) {
                            in.close();
                            continue;
                        }
                        Socket out = new Socket("127.0.0.1", 3306);
                        // Both sockets are tracked before piping starts, so a later cut can close
                        // them.
                        open.addAll(List.of(in, out));
                        // One pipe per direction; each runs on its own virtual thread.
                        pipe(in, out);
                        pipe(out, in);
                    } catch (IOException closed) {
                        // server closed, or the database refused
                    }
                }
            });
        }

        private static void pipe(Socket from, Socket to) {
            Thread.ofVirtual().start(() -> {
                // When either side ends or fails, both sockets close, which also stops the copy
                // running in the other direction.
                try (from; to) {
                    from.getInputStream().transferTo(to.getOutputStream());
                } catch (IOException ignored) {
                    // link dropped
                }
            });
        }

        /**
         * Turning the cut off only clears the flag; sockets already closed stay closed, and new
         * connections are accepted again.
         */
        void cut(boolean on) throws IOException {
            cut = on;
            if (on) {
                for (Socket s : open) {
                    s.close();
                }
                open.clear();
            }
        }
    }
}
