package link.systemlukas.arenanet.game;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import link.systemlukas.arenanet.common.RedisBus;
import link.systemlukas.arenanet.protocol.ArenaStatus;
import link.systemlukas.arenanet.protocol.Codec;
import link.systemlukas.arenanet.protocol.Keys;
import link.systemlukas.arenanet.protocol.Messages;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Starts the plugin jar in the Paper stand-in, as the README does, and reads its heartbeat. */
class GameStartIT {

    private static final String REDIS = "redis://127.0.0.1:6379/2";

    @Test
    void enabledArenaAdvertisesItselfAsWaiting(@TempDir Path dir) throws Exception {
        Files.createDirectories(dir.resolve("plugins"));
        Files.copy(Path.of(System.getProperty("game.jar")), dir.resolve("plugins/game.jar"));
        String id = "arena-it-" + UUID.randomUUID().toString().substring(0, 8);
        ProcessBuilder pb = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-jar", System.getProperty("paper.jar")).directory(dir.toFile()).redirectErrorStream(true);
        pb.environment().put("ARENANET_REDIS_URL", REDIS);
        pb.environment().put("ARENANET_SERVER_ID", id);
        pb.environment().put("ARENANET_METRICS_PORT", "0");
        Process server = pb.start();
        BlockingQueue<String> out = new LinkedBlockingQueue<>();
        Thread.ofVirtual().start(() -> new BufferedReader(new InputStreamReader(server.getInputStream(),
                StandardCharsets.UTF_8)).lines().forEach(out::add));
        try (RedisBus bus = new RedisBus(REDIS, "it"); Writer console = server.outputWriter()) {
            await(out, "Done");
            String json = null;
            for (int i = 0; i < 50 && json == null; i++) {
                json = bus.withRedis(j -> j.get(Keys.server(id)));
                if (json == null) Thread.sleep(100);
            }
            assertNotNull(json, "heartbeat of " + id);
            assertEquals(ArenaStatus.WAITING, Codec.decodeAs(json, Messages.ServerState.class).status());
            console.write("stop\n");
        } finally {
            if (!server.waitFor(20, TimeUnit.SECONDS)) server.destroyForcibly();
        }
    }

    private static void await(BlockingQueue<String> out, String marker) throws InterruptedException {
        long end = System.currentTimeMillis() + 60_000;
        for (String line; (line = out.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null; ) {
            if (line.contains(marker)) return;
        }
        throw new AssertionError("the server never printed " + marker);
    }
}
