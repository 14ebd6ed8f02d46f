package link.systemlukas.arenanet.common;

import java.util.ArrayList;
import java.util.List;

import link.systemlukas.arenanet.libs.jedis.params.ScanParams;
import link.systemlukas.arenanet.libs.jedis.resps.ScanResult;
import link.systemlukas.arenanet.protocol.Codec;
import link.systemlukas.arenanet.protocol.Keys;
import link.systemlukas.arenanet.protocol.Messages;

/** Reads every live server heartbeat from Redis. */
public final class ServerRegistry {

    private final RedisBus bus;

    public ServerRegistry(RedisBus bus) {
        this.bus = bus;
    }

    /**
     * All servers whose heartbeat key exists. Entries that don't decode whole are skipped; a Redis
     * error throws, so callers can keep what they knew instead of dropping every server.
     */
    public List<Messages.ServerState> allOrThrow() {
        List<String> values = bus.withRedis(j -> {
            List<String> keys = new ArrayList<>();
            ScanParams params = new ScanParams().match(Keys.serverPattern()).count(200);
            String cursor = ScanParams.SCAN_POINTER_START;
            do {
                ScanResult<String> page = j.scan(cursor, params);
                keys.addAll(page.getResult());
                cursor = page.getCursor();
            } while (!cursor.equals(ScanParams.SCAN_POINTER_START));
            return keys.isEmpty() ? List.<String>of() : j.mget(keys.toArray(String[]::new));
        });
        List<Messages.ServerState> out = new ArrayList<>();
        for (String json : values) {
            Messages.ServerState s = json == null ? null : Codec.decodeAs(json, Messages.ServerState.class);
            if (s != null && s.id() != null && s.role() != null && s.status() != null && s.host() != null) {
                out.add(s);
            }
        }
        return out;
    }
}
