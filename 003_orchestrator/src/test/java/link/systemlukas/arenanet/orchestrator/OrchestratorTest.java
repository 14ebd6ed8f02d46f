package link.systemlukas.arenanet.orchestrator;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;

import com.github.dockerjava.api.command.InspectContainerResponse;
import com.github.dockerjava.api.model.Capability;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import link.systemlukas.arenanet.common.Env;
import link.systemlukas.arenanet.common.Metrics;
import link.systemlukas.arenanet.common.RedisBus;
import link.systemlukas.arenanet.common.ServerRegistry;
import link.systemlukas.arenanet.common.scaling.ScalingPolicy;
import link.systemlukas.arenanet.orchestrator.ContainerApi.ContainerInfo;
import link.systemlukas.arenanet.protocol.ArenaStatus;
import link.systemlukas.arenanet.protocol.Codec;
import link.systemlukas.arenanet.protocol.Keys;
import link.systemlukas.arenanet.protocol.Messages;
import link.systemlukas.arenanet.protocol.ServerRole;
import link.systemlukas.arenanet.stub.docker.DockerStub;

/** Each job through Orchestrator.tick, wired as OrchestratorMain wires it, on the Docker stand-in and Redis db 4. */
class OrchestratorTest {

    private static final String REDIS = "redis://127.0.0.1:6379/4";
    private static final String PREFIX = "arenanet-arena-ot-";

    private final DockerStub stub = new DockerStub(0);
    private final long t0 = System.currentTimeMillis();
    private final AtomicLong now = new AtomicLong(t0);
    private final List<String> keys = new ArrayList<>();
    private final List<AutoCloseable> open = new ArrayList<>();
    private DockerJavaContainerApi docker;
    private RedisBus bus;
    private Metrics metrics;
    private Orchestrator orchestrator;

    OrchestratorTest() throws Exception {
    }

    private void start(Map<String, String> settings) {
        Map<String, String> env = new HashMap<>(Map.of("ARENANET_REDIS_URL", REDIS,
                "ARENANET_FORWARDING_SECRET", "secret", "DOCKER_HOST", "tcp://127.0.0.1:" + stub.port(),
                "ARENANET_ARENA_PREFIX", PREFIX, "ARENANET_MIN_IDLE", "0"));
        env.putAll(settings);
        OrchestratorConfig config = OrchestratorConfig.from(Env.of(env));
        bus = new RedisBus(config.redisUrl(), "orchestrator");
        bus.start();
        docker = new DockerJavaContainerApi(config.dockerHost());
        open.add(bus);
        open.add(docker);
        ArenaRunner runner = new ArenaRunner(docker, new ManagedGuard(config.prefix()),
                new RedisArenaCounter(bus), config.arena());
        metrics = new Metrics();
        OrchestratorMetrics om = new OrchestratorMetrics(metrics);
        ServerRegistry registry = new ServerRegistry(bus);
        orchestrator = new Orchestrator(runner, new ScalingPolicy(config.scaling()), registry::allOrThrow,
                Orchestrator.queueSupplier(mode -> OrchestratorMain.queuedPlayers(bus, mode)),
                bus::publish, now::get, om, config.startFailureBackoffMs());
        om.bind(orchestrator::snapshot, bus::connected);
    }

    @AfterEach
    void close() throws Exception {
        if (!keys.isEmpty()) {
            bus.withRedis(j -> j.del(keys.toArray(String[]::new)));
        }
        for (AutoCloseable c : open) {
            c.close();
        }
        stub.close();
    }

    private void tickAt(int seconds) {
        now.set(t0 + seconds * 1000L);
        orchestrator.tick();
    }

    private Set<String> arenaNames() {
        Set<String> out = new TreeSet<>();
        docker.list().stream().filter(c -> c.name().startsWith(PREFIX)).forEach(c -> out.add(c.name()));
        return out;
    }

    private void write(String key, String json) {
        keys.add(key);
        bus.withRedis(j -> j.setex(key, 120, json));
    }

    private void queue(String mode, int players) {
        write(Keys.queueStats(mode), Codec.toJson(new Messages.QueueStats(mode, players, players, 0, 0)));
    }

    private void heartbeat(String arenaId, ArenaStatus status, int players) {
        write(Keys.server(arenaId), Codec.toJson(new Messages.ServerState(arenaId, ServerRole.ARENA,
                "arenanet-" + arenaId, 25565, status, null, null, null, players, 24, 20, 5, 300, 768, t0, "1.0.0")));
    }

    private static String scrape(int port) throws Exception {
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/metrics")).build(),
                HttpResponse.BodyHandlers.ofString()).body();
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 50 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    void minArenasAreStartedWithPrefixCounterLabelsLimitsAndEnvironment() {
        start(Map.of("ARENANET_MIN_ARENAS", "2", "ARENANET_ARENA_MEMORY", "512m", "ARENANET_ARENA_EXTRA_ENV", "EXTRA=1"));
        tickAt(0);
        long counter = Long.parseLong(bus.withRedis(j -> j.get(RedisArenaCounter.KEY)));
        assertEquals(Set.of(PREFIX + (counter - 1), PREFIX + counter), arenaNames());
        for (ContainerInfo c : docker.list()) {
            String arenaId = c.name().substring("arenanet-".length());
            assertTrue(c.running());
            assertEquals(Map.of(ManagedGuard.LABEL, "true", ManagedGuard.ARENA_LABEL, arenaId), c.labels());
            InspectContainerResponse r = docker.client().inspectContainerCmd(c.id()).exec();
            assertEquals(512L << 20, r.getHostConfig().getMemory());
            assertEquals(512L << 20, r.getHostConfig().getMemorySwap());
            assertEquals(512L, r.getHostConfig().getPidsLimit());
            assertArrayEquals(new Capability[] {Capability.ALL}, r.getHostConfig().getCapDrop());
            assertTrue(List.of(r.getConfig().getEnv()).containsAll(List.of("ARENANET_SERVER_ID=" + arenaId,
                    "ARENANET_REDIS_URL=" + REDIS, "ARENANET_FORWARDING_SECRET=secret", "EXTRA=1")));
        }
    }

    @Test
    void queuedPlayersStartArenasSpacedByCooldownUpToMax() {
        start(Map.of("ARENANET_MIN_ARENAS", "0", "ARENANET_MAX_ARENAS", "3", "ARENANET_START_COOLDOWN_SECONDS", "10"));
        queue("duo", 4);
        tickAt(0);
        assertEquals(1, arenaNames().size());
        queue("duo", 16);
        tickAt(5);
        assertEquals(1, arenaNames().size());
        tickAt(11);
        assertEquals(3, arenaNames().size());
        queue("clash", 8);
        tickAt(30);
        assertEquals(3, arenaNames().size());
    }

    @Test
    void idleArenaIsDrainedThenRemovedAfterDrainTimeout() throws Exception {
        start(Map.of("ARENANET_MIN_ARENAS", "1", "ARENANET_IDLE_SECONDS", "30",
                "ARENANET_SCALE_DOWN_COOLDOWN_SECONDS", "0", "ARENANET_DRAIN_TIMEOUT_SECONDS", "60"));
        List<Messages.ArenaControl> controls = new CopyOnWriteArrayList<>();
        RedisBus listener = new RedisBus(REDIS, "orchestrator-test");
        open.add(listener);
        listener.on(Messages.ArenaControl.class, controls::add);
        listener.start();
        await(listener::connected);
        queue("duo", 8);
        tickAt(0);
        List<String> ids = arenaNames().stream().map(n -> n.substring("arenanet-".length())).toList();
        assertEquals(2, ids.size());
        bus.withRedis(j -> j.del(Keys.queueStats("duo")));
        ids.forEach(id -> heartbeat(id, ArenaStatus.WAITING, 0));
        tickAt(1);
        tickAt(31);
        String newest = PREFIX.substring("arenanet-".length())
                + ids.stream().mapToLong(id -> Long.parseLong(id.substring(id.lastIndexOf('-') + 1))).max().getAsLong();
        await(() -> controls.contains(new Messages.ArenaControl(newest, "drain")));
        tickAt(90);
        assertEquals(2, arenaNames().size());
        tickAt(91);
        assertEquals(Set.of(ids.stream().filter(id -> !id.equals(newest)).findFirst().get()),
                Set.copyOf(arenaNames().stream().map(n -> n.substring("arenanet-".length())).toList()));
    }

    @Test
    void stoppedAndSilentContainersAreRemovedAndForeignOnesNeverTouched() {
        start(Map.of("ARENANET_MIN_ARENAS", "1", "ARENANET_STARTUP_GRACE_SECONDS", "10",
                "ARENANET_STARTUP_TIMEOUT_SECONDS", "20"));
        docker.client().createContainerCmd("other").withName(PREFIX + "999").exec();
        docker.client().createContainerCmd("other").withName("foreign-db")
                .withLabels(Map.of(ManagedGuard.LABEL, "true")).exec();
        tickAt(0);
        String first = arenaNames().iterator().next();
        assertTrue(stub.stop(first));
        tickAt(1);
        Set<String> afterStop = arenaNames();
        assertEquals(1, afterStop.size());
        assertTrue(!afterStop.contains(first));
        tickAt(25);
        Set<String> afterTimeout = arenaNames();
        assertEquals(1, afterTimeout.size());
        assertTrue(!afterTimeout.contains(afterStop.iterator().next()));
        Set<String> all = new TreeSet<>();
        docker.client().listContainersCmd().withShowAll(true).exec().forEach(c -> all.add(c.getNames()[0]));
        assertTrue(all.containsAll(Set.of("/" + PREFIX + "999", "/foreign-db")));
    }

    @Test
    void metricsEndpointServesGaugesAndCounters() throws Exception {
        start(Map.of("ARENANET_MIN_ARENAS", "2"));
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        metrics.serve(port);
        open.add(metrics::stop);
        await(bus::connected);
        tickAt(0);
        tickAt(1);
        String body = scrape(port);
        for (String line : List.of("arenanet_orchestrator_docker_up 1.0", "arenanet_orchestrator_redis_connected 1.0",
                "arenanet_arenas_actual 2.0", "arenanet_arenas{status=\"UNREGISTERED\"} 2.0",
                "arenanet_queue_players{mode=\"duo\"} 0.0", "arenanet_containers_started_total 2.0",
                "arenanet_scale_decisions_total{action=\"start\"} 1.0")) {
            assertTrue(body.contains(line + "\n"), line);
        }
        stub.close();
        tickAt(2);
        String down = scrape(port);
        assertTrue(down.contains("arenanet_orchestrator_docker_up 0.0\n"));
        assertTrue(down.contains("arenanet_orchestrator_errors_total{kind=\"docker_list\"} 1.0\n"));
    }
}
