package link.systemlukas.arenanet.lobby.parkour;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import link.systemlukas.arenanet.common.RedisBus;
import link.systemlukas.arenanet.protocol.Keys;

/**
 * Reads and writes personal bests in Redis: a hash with field = player UUID and
 * value = best time in milliseconds. Only an improvement performs the write (server-side
 * check in a small Lua script, so concurrent writers cannot overwrite a better time).
 *
 * <p>Every call is synchronous — the caller carries it off the main thread and takes care
 * that errors get caught.</p>
 */
public final class RedisParkourBests implements ParkourBests {

    private final RedisBus bus;

    public RedisParkourBests(RedisBus bus) {
        this.bus = bus;
    }

    /**
     * Best time of the player, or {@code 0} if no entry exists.
     */
    @Override
    public long best(UUID player) {
        // A missing field comes back as null, which parse turns into 0.
        String v = bus.withRedis(j -> j.hget(Keys.parkourBest(), player.toString()));
        return parse(v);
    }

    /**
     * Stores the time if it is lower than the stored one, or if there is no valid entry yet.
     * Runs server-side (Lua), so it is race-free.
     */
    @Override
    public void save(UUID player, long millis) {
        // A missing, non-numeric or non-positive stored value counts as no entry and is
        // overwritten. Read and write happen inside one script, so they are not interleaved with
        // other writers.
        String script = "local cur = tonumber(redis.call('HGET', KEYS[1], ARGV[1])) "
                + "if cur == nil or cur <= 0 or tonumber(ARGV[2]) < cur then "
                + "redis.call('HSET', KEYS[1], ARGV[1], ARGV[2]) end return 1";
        bus.withRedis(j -> j.eval(script, List.of(Keys.parkourBest()),
                List.of(player.toString(), String.valueOf(millis))));
    }

    /**
     * Returns up to {@code limit} entries of the top list, fastest first.
     */
    @Override
    public List<Map.Entry<UUID, Long>> top(int limit) {
        Map<String, String> all = bus.withRedis(j -> j.hgetAll(Keys.parkourBest()));
        List<Map.Entry<UUID, Long>> out = new ArrayList<>();
        for (Map.Entry<String, String> e : all.entrySet()) {
            long t = parse(e.getValue());
            try {
                // Non-positive and unparsable times are left out, as are fields whose key is not a
                // UUID.
                if (t > 0) {
                    out.add(Map.entry(UUID.fromString(e.getKey()), t));
                }
            } catch (IllegalArgumentException ignored) {
                // defective field skipped
            }
        }
        // Ascending milliseconds, so the fastest comes first.
        out.sort(Map.Entry.comparingByValue(Comparator.naturalOrder()));
        // A limit of 0 yields an empty list; otherwise this returns a view of the sorted list.
        return out.size() > limit ? out.subList(0, limit) : out;
    }

    /**
     * 0 stands for "no valid entry" at every caller.
     */
    private static long parse(String v) {
        try {
            return v == null ? 0 : Long.parseLong(v);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
