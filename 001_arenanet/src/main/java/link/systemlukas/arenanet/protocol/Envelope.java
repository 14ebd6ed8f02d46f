package link.systemlukas.arenanet.protocol;

import link.systemlukas.arenanet.libs.gson.JsonObject;

/**
 * Versioned wrapper around every message that crosses the Redis pub/sub channels.
 *
 * @param v    protocol version ({@link Protocol#VERSION})
 * @param type concrete message type, e.g. {@code match.assign}
 * @param id   producer-generated UUID
 * @param ts   epoch milliseconds of production
 * @param src  producing server id
 * @param data type-specific payload
 */
public record Envelope(
        int v,
        String type,
        String id,
        long ts,
        String src,
        JsonObject data
) {
}
