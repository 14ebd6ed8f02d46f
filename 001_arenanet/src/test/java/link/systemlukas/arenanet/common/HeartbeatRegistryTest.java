/*
 * Runs a heartbeat publisher against the Redis at RedisBusTest.URL and checks through a registry
 * three things: its entry appears with an expiry, an unreadable entry never shows, and the
 * registry throws when Redis is unreachable.
 */
package link.systemlukas.arenanet.common;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.UUID;

import link.systemlukas.arenanet.protocol.ArenaStatus;
import link.systemlukas.arenanet.protocol.Keys;
import link.systemlukas.arenanet.protocol.Messages;
import link.systemlukas.arenanet.protocol.ServerRole;
import org.junit.jupiter.api.Test;

class HeartbeatRegistryTest {

    @Test
    void heartbeatIsReadBackAndBrokenEntriesAreSkipped() throws Exception {
        // A random suffix keeps this run's keys apart from other runs in the shared database, and
        // the final check matches by prefix so it also covers the broken sibling key.
        String id = "hb-test-" + UUID.randomUUID();
        try (RedisBus bus = new RedisBus(RedisBusTest.URL, id)) {
            // Plants an entry whose status is no known value, expiring after 6 seconds, which the
            // registry must skip instead of failing.
            bus.withRedis(j -> j.setex(Keys.server(id + "-broken"), 6, "{\"id\":\"x\",\"status\":\"NOPE\"}"));
            var state = new Messages.ServerState(id, ServerRole.ARENA, "host-1", 25566, ArenaStatus.WAITING,
                    null, null, null, 0, 24, 20.0, 1.5, 100, 768, 1L, "1.0");
            ServerRegistry registry = new ServerRegistry(bus);
            try (HeartbeatPublisher heartbeat = new HeartbeatPublisher(bus, () -> state)) {
                heartbeat.start();
                RedisBusTest.waitFor(() -> registry.allOrThrow().stream().anyMatch(s -> s.id().equals(id)));
                heartbeat.beatNow();
                long ttl = bus.withRedis(j -> j.ttl(Keys.server(id)));
                // A positive TTL of at most 6 means each beat rewrites the key with an expiry, not
                // without one.
                assertTrue(ttl > 0 && ttl <= 6);
            }
            List<Messages.ServerState> all = registry.allOrThrow();
            assertTrue(all.stream().noneMatch(s -> s.id().startsWith(id)), "closed server and broken entry are gone");
        }
    }

    @Test
    void registryThrowsWhenRedisIsDown() {
        try (RedisBus bus = new RedisBus("redis://127.0.0.1:1", "hb-test-down")) {
            ServerRegistry registry = new ServerRegistry(bus);
            assertThrows(RuntimeException.class, registry::allOrThrow);
        }
    }
}
