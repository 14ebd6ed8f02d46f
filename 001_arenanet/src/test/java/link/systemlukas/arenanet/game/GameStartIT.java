package link.systemlukas.arenanet.game;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.nio.file.Path;
import java.util.Map;
import java.util.UUID;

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
        String id = "arena-it-" + UUID.randomUUID().toString().substring(0, 8);
        try (PaperServer server = PaperServer.start(dir, Map.of("ARENANET_REDIS_URL", REDIS, "ARENANET_SERVER_ID", id,
                "ARENANET_METRICS_PORT", "0"));
             RedisBus bus = new RedisBus(REDIS, "it")) {
            String json = null;
            for (int i = 0; i < 50 && json == null; i++) {
                json = bus.withRedis(j -> j.get(Keys.server(id)));
                if (json == null) Thread.sleep(100);
            }
            assertNotNull(json, "heartbeat of " + id);
            assertEquals(ArenaStatus.WAITING, Codec.decodeAs(json, Messages.ServerState.class).status());
        }
    }
}
