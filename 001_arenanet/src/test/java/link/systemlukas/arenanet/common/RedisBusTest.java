/*
 * Checks the Redis bus with two instances: a message crosses from one to the other while a
 * throwing handler sits first in line, and unreadable payloads are counted. It also checks that an
 * unreachable server makes start quiet and publish return false.
 */
package link.systemlukas.arenanet.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import link.systemlukas.arenanet.protocol.Channel;
import link.systemlukas.arenanet.protocol.Messages;
import org.junit.jupiter.api.Test;

class RedisBusTest {

    static final String URL = "redis://127.0.0.1:6379/1";

    @Test
    void messageFromOneBusReachesAnotherDespiteAThrowingHandler() throws Exception {
        // The random match id lets the handler ignore cancellations published by other runs on the
        // same channel.
        String match = UUID.randomUUID().toString();
        var got = new LinkedBlockingQueue<Messages.MatchCancelled>();
        var sources = new LinkedBlockingQueue<String>();
        try (RedisBus sender = new RedisBus(URL, "bus-test-a"); RedisBus receiver = new RedisBus(URL, "bus-test-b")) {
            // Registered first and always throwing, yet the typed handler and the source handler
            // after it must still be called.
            receiver.onMessage(ok -> { throw new IllegalStateException("handler fault"); });
            receiver.on(Messages.MatchCancelled.class, m -> {
                if (match.equals(m.matchId())) {
                    got.add(m);
                }
            });
            receiver.onMessage(ok -> sources.add(ok.envelope().src()));
            receiver.start();
            // Publishing before the subscription is live would lose the message, as Redis pub/sub
            // keeps nothing for later subscribers.
            waitFor(receiver::connected);
            assertTrue(sender.publish(new Messages.MatchCancelled(match, "arena-9", "test")));
            Messages.MatchCancelled m = got.poll(5, TimeUnit.SECONDS);
            assertEquals("arena-9", m.arenaId());
            waitFor(() -> sources.contains("bus-test-a"));

            // Sent straight through Redis, past the codec, so exactly one malformed payload
            // reaches the bus.
            receiver.withRedis(j -> j.publish(Channel.MATCH.redisName(), "{not json"));
            waitFor(() -> receiver.malformedCount() == 1);
        }
    }

    @Test
    void unreachableRedisNeitherThrowsOnStartNorPublishes() {
        try (RedisBus bus = new RedisBus("redis://127.0.0.1:1", "bus-test-down")) {
            bus.start();
            assertFalse(bus.publish(new Messages.MatchCancelled("m", "s", "r")));
            assertFalse(bus.connected());
        }
    }

    /**
     * Polls every 20 ms and fails once 5 seconds pass, and HeartbeatRegistryTest uses it as well.
     */
    static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 5_000;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end, "timed out");
            Thread.sleep(20);
        }
    }
}
