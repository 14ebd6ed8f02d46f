/*
 * Each test runs OrchestratorMain as a separate JVM that is configured only through environment
 * variables. It points the process at a DockerStub on a local port and at Redis database 4, then
 * watches the outcome through a Docker client on the same stub, a RedisBus that collects
 * ArenaControl messages, and the HTTP metrics endpoint. Every Redis key the test writes is listed
 * in keys. After each test, close stops the process and deletes those keys, then shuts the bus,
 * client and stub. Polling goes through await, which counts exceptions as "not ready yet" while
 * the child starts.
 */
package link.systemlukas.arenanet.orchestrator;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import com.github.dockerjava.api.command.InspectContainerResponse;
import com.github.dockerjava.api.model.Capability;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import link.systemlukas.arenanet.common.RedisBus;
import link.systemlukas.arenanet.orchestrator.ContainerApi.ContainerInfo;
import link.systemlukas.arenanet.protocol.ArenaStatus;
import link.systemlukas.arenanet.protocol.Codec;
import link.systemlukas.arenanet.protocol.Keys;
import link.systemlukas.arenanet.protocol.Messages;
import link.systemlukas.arenanet.protocol.ServerRole;
import link.systemlukas.arenanet.stub.docker.DockerStub;

/**
 * Each job through OrchestratorMain run as its own process (ticking every second) against the Docker
 * stand-in and Redis db 4; what it did is read back from the stand-in and Redis.
 */
class OrchestratorTest {

    private static final String REDIS = "redis://127.0.0.1:6379/4";
    /**
     * Container names begin with this prefix. The arena id is the name without "arenanet-", e.g.
     * arenanet-arena-ot-7 gives arena-ot-7.
     */
    private static final String PREFIX = "arenanet-arena-ot-";

    private final DockerStub stub = new DockerStub(0);
    /**
     * One timestamp taken at construction and written into every heartbeat this instance
     * publishes.
     */
    private final long t0 = System.currentTimeMillis();
    private final List<String> keys = new ArrayList<>();
    /**
     * Copy-on-write because the bus handler appends from its own thread while the test thread
     * reads.
     */
    private final List<Messages.ArenaControl> controls = new CopyOnWriteArrayList<>();
    /**
     * The client and the child's DOCKER_HOST both use the port the stub reports, so both see the
     * same containers.
     */
    private final DockerJavaContainerApi docker = new DockerJavaContainerApi("tcp://127.0.0.1:" + stub.port());
    private final RedisBus bus = new RedisBus(REDIS, "orchestrator-test");
    private Process orchestrator;
    private int metricsPort;

    /**
     * Subscribing before start means no ArenaControl sent after the bus connects is missed.
     */
    OrchestratorTest() throws Exception {
        bus.on(Messages.ArenaControl.class, controls::add);
        bus.start();
    }

    private void start(Map<String, String> settings) throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            // The socket is bound to port 0 only to learn a free port, then closed so the child
            // can bind it for metrics.
            metricsPort = s.getLocalPort();
        }
        // The child is launched only after the test's own bus is connected.
        await(bus::connected);
        // Baseline environment: a one-second tick and no idle minimum. putAll then lets each
        // test's settings override any of these.
        Map<String, String> env = new HashMap<>(Map.of("ARENANET_REDIS_URL", REDIS,
                "ARENANET_FORWARDING_SECRET", "secret", "DOCKER_HOST", "tcp://127.0.0.1:" + stub.port(),
                "ARENANET_ARENA_PREFIX", PREFIX, "ARENANET_MIN_IDLE", "0", "ARENANET_TICK_SECONDS", "1",
                "ARENANET_METRICS_PORT", Integer.toString(metricsPort)));
        env.putAll(settings);
        // The child uses the test JVM's own java binary and class path, so it runs the same
        // compiled classes.
        ProcessBuilder pb = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), OrchestratorMain.class.getName());
        pb.environment().putAll(env);
        // stdout and stderr are appended to target/orchestrator.log, which is the file await's
        // failure message points to.
        orchestrator = pb.redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.appendTo(new File("target/orchestrator.log"))).start();
    }

    @AfterEach
    void close() throws Exception {
        if (orchestrator != null) {
            orchestrator.destroy();
            // The process gets 10 s to exit after a normal destroy before it is killed forcibly.
            if (!orchestrator.waitFor(10, TimeUnit.SECONDS)) {
                orchestrator.destroyForcibly();
            }
        }
        if (!keys.isEmpty()) {
            // Skipped when nothing was written, because Redis DEL needs at least one key.
            bus.withRedis(j -> j.del(keys.toArray(String[]::new)));
        }
        bus.close();
        docker.close();
        stub.close();
    }

    /** Names of the running arena containers. */
    private Set<String> arenaNames() {
        Set<String> out = new TreeSet<>();
        // Only running containers with the prefix count, so created-but-stopped or foreign
        // containers never appear here. TreeSet keeps the names sorted.
        docker.list().stream().filter(c -> c.running() && c.name().startsWith(PREFIX)).forEach(c -> out.add(c.name()));
        return out;
    }

    private void write(String key, String json) {
        keys.add(key);
        // A 120 s expiry clears leftover keys even if close never runs.
        bus.withRedis(j -> j.setex(key, 120, json));
    }

    private void queue(String mode, int players) {
        write(Keys.queueStats(mode), Codec.toJson(new Messages.QueueStats(mode, players, players, 0, 0)));
    }

    private void heartbeat(String arenaId, ArenaStatus status, int players) {
        // Written under Keys.server(arenaId) with the ARENA role and the given status and player
        // count, as if the arena itself had reported.
        write(Keys.server(arenaId), Codec.toJson(new Messages.ServerState(arenaId, ServerRole.ARENA,
                "arenanet-" + arenaId, 25565, status, null, null, null, players, 24, 20, 5, 300, 768, t0, "1.0.0")));
    }

    private String scrape() throws Exception {
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + metricsPort + "/metrics")).build(),
                HttpResponse.BodyHandlers.ofString()).body();
    }

    private interface Check {
        boolean ok() throws Exception;
    }

    private static void await(Check check) throws InterruptedException {
        // 300 tries with 100 ms sleeps give about 30 s before the assertion fails.
        for (int i = 0; i < 300; i++) {
            try {
                if (check.ok()) {
                    return;
                }
            } catch (Exception notYet) {
                // the orchestrator is not up yet
            }
            Thread.sleep(100);
        }
        throw new AssertionError("condition not met in time; see target/orchestrator.log");
    }

    @Test
    void minArenasAreStartedWithPrefixCounterLabelsLimitsAndEnvironment() throws Exception {
        start(Map.of("ARENANET_MIN_ARENAS", "2", "ARENANET_ARENA_MEMORY", "512m", "ARENANET_ARENA_EXTRA_ENV", "EXTRA=1"));
        await(() -> arenaNames().size() == 2);
        // The counter key holds the last number issued, so the two arenas are counter-1 and
        // counter; e.g. 8 gives arena-ot-7 and arena-ot-8.
        long counter = Long.parseLong(bus.withRedis(j -> j.get(RedisArenaCounter.KEY)));
        assertEquals(Set.of(PREFIX + (counter - 1), PREFIX + counter), arenaNames());
        for (ContainerInfo c : docker.list()) {
            String arenaId = c.name().substring("arenanet-".length());
            assertEquals(Map.of(ManagedGuard.LABEL, "true", ManagedGuard.ARENA_LABEL, arenaId), c.labels());
            InspectContainerResponse r = docker.client().inspectContainerCmd(c.id()).exec();
            // 512m is 512 << 20 = 536,870,912 bytes, and swap is set to the same figure.
            assertEquals(512L << 20, r.getHostConfig().getMemory());
            assertEquals(512L << 20, r.getHostConfig().getMemorySwap());
            assertEquals(512L, r.getHostConfig().getPidsLimit());
            assertArrayEquals(new Capability[] {Capability.ALL}, r.getHostConfig().getCapDrop());
            assertTrue(List.of(r.getConfig().getEnv()).containsAll(List.of("ARENANET_SERVER_ID=" + arenaId,
                    "ARENANET_REDIS_URL=" + REDIS, "ARENANET_FORWARDING_SECRET=secret", "EXTRA=1")));
        }
    }

    @Test
    void queuedPlayersStartArenasSpacedByCooldownUpToMax() throws Exception {
        // The queue is written before start, so the first tick already sees five duo players.
        queue("duo", 5);
        start(Map.of("ARENANET_MIN_ARENAS", "0", "ARENANET_MAX_ARENAS", "3", "ARENANET_START_COOLDOWN_SECONDS", "5"));
        // Five duo players need two arenas of four.
        await(() -> arenaNames().size() == 2);
        // Sixteen players would need four arenas. The 5 s start cooldown keeps the count at two
        // for the next 2 s, and then the maximum of 3 caps it.
        queue("duo", 16);
        Thread.sleep(2_000);
        assertEquals(2, arenaNames().size());
        await(() -> arenaNames().size() == 3);
        // Eight clash players cannot add an arena while three already run at the maximum.
        queue("clash", 8);
        Thread.sleep(2_000);
        assertEquals(3, arenaNames().size());
    }

    @Test
    void idleArenaIsDrainedThenRemovedAfterDrainTimeout() throws Exception {
        // Eight duo players give two arenas, one above the minimum of one.
        queue("duo", 8);
        start(Map.of("ARENANET_MIN_ARENAS", "1", "ARENANET_IDLE_SECONDS", "2",
                "ARENANET_SCALE_DOWN_COOLDOWN_SECONDS", "0", "ARENANET_DRAIN_TIMEOUT_SECONDS", "3"));
        await(() -> arenaNames().size() == 2);
        List<String> ids = arenaNames().stream().map(n -> n.substring("arenanet-".length())).toList();
        // With the queue gone and both arenas reporting WAITING with 0 players, one arena is
        // surplus after the 2 s idle time.
        bus.withRedis(j -> j.del(Keys.queueStats("duo")));
        ids.forEach(id -> heartbeat(id, ArenaStatus.WAITING, 0));
        // Rebuilds the newest arena id from the largest trailing number, e.g. arena-ot-5 and
        // arena-ot-6 give arena-ot-6.
        String newest = PREFIX.substring("arenanet-".length())
                + ids.stream().mapToLong(id -> Long.parseLong(id.substring(id.lastIndexOf('-') + 1))).max().getAsLong();
        // The newest arena gets a drain message first. Its container stays until the 3 s drain
        // timeout, after which only the older one remains.
        await(() -> controls.contains(new Messages.ArenaControl(newest, "drain")));
        assertEquals(2, arenaNames().size());
        await(() -> arenaNames().equals(Set.of("arenanet-" + ids.stream().filter(id -> !id.equals(newest)).findFirst().get())));
    }

    @Test
    void stoppedAndSilentContainersAreRemovedAndForeignOnesNeverTouched() throws Exception {
        // One container has the arena prefix but no managed labels, and the other has the managed
        // label but no arena label. Neither is started, and both must still exist at the end.
        docker.client().createContainerCmd("other").withName(PREFIX + "999").exec();
        docker.client().createContainerCmd("other").withName("foreign-db")
                .withLabels(Map.of(ManagedGuard.LABEL, "true")).exec();
        start(Map.of("ARENANET_MIN_ARENAS", "1", "ARENANET_STARTUP_GRACE_SECONDS", "6",
                "ARENANET_STARTUP_TIMEOUT_SECONDS", "6"));
        await(() -> arenaNames().size() == 1);
        String first = arenaNames().iterator().next();
        long stopped = System.currentTimeMillis();
        assertTrue(stub.stop(first));
        // Removed and replaced at the next tick, well before the startup timeout.
        await(() -> arenaNames().size() == 1 && docker.list().stream().noneMatch(c -> c.name().equals(first)));
        // Removal happens in under 3 s while the startup timeout is 6 s, so a stopped container is
        // handled at the next tick rather than by the timeout.
        assertTrue(System.currentTimeMillis() - stopped < 3_000);
        // The replacement never sends a heartbeat, so after the startup grace and timeout it is
        // removed and replaced again.
        String silent = arenaNames().iterator().next();
        await(() -> arenaNames().size() == 1 && !arenaNames().contains(silent));
        Set<String> all = new TreeSet<>();
        // withShowAll also lists containers that are not running; Docker returns names with a
        // leading "/".
        docker.client().listContainersCmd().withShowAll(true).exec().forEach(c -> all.add(c.getNames()[0]));
        assertTrue(all.containsAll(Set.of("/" + PREFIX + "999", "/foreign-db")));
    }

    @Test
    void arenaNumbersKeepRisingWhenRedisComesBackWithAnOlderCounter() {
        RedisArenaCounter counter = new RedisArenaCounter(bus);
        keys.add(RedisArenaCounter.KEY);
        // INCR fails on a value that is not a number, as it would while Redis is away.
        bus.withRedis(j -> j.set(RedisArenaCounter.KEY, "away"));
        // While INCR fails, next counts on from the floor of 3 by itself: 4, then 5.
        assertEquals(List.of(4L, 5L), List.of(counter.next(3), counter.next(3)));
        // Redis now holds 2, which is older than the 5 already issued. next still gives 6 and
        // writes 6 back.
        bus.withRedis(j -> j.set(RedisArenaCounter.KEY, "2"));
        assertEquals(6L, counter.next(3));
        assertEquals("6", bus.withRedis(j -> j.get(RedisArenaCounter.KEY)));
    }

    @Test
    void metricsEndpointServesGaugesAndCounters() throws Exception {
        start(Map.of("ARENANET_MIN_ARENAS", "2"));
        // The trailing newline pins the whole value, so a figure such as 2.05 would not match.
        await(() -> scrape().contains("arenanet_arenas_actual 2.0\n"));
        String body = scrape();
        for (String line : List.of("arenanet_orchestrator_docker_up 1.0", "arenanet_orchestrator_redis_connected 1.0",
                "arenanet_arenas{status=\"UNREGISTERED\"} 2.0", "arenanet_queue_players{mode=\"duo\"} 0.0",
                "arenanet_containers_started_total 2.0", "arenanet_scale_decisions_total{action=\"start\"} 1.0")) {
            assertTrue(body.contains(line + "\n"), line);
        }
        // With the stub gone, listing containers fails: docker_up drops to 0 and a docker_list
        // error is counted.
        stub.close();
        await(() -> scrape().contains("arenanet_orchestrator_docker_up 0.0\n"));
        assertTrue(scrape().contains("arenanet_orchestrator_errors_total{kind=\"docker_list\"} "));
    }
}
