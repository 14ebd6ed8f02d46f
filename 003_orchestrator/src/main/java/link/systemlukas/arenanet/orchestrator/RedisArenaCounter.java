package link.systemlukas.arenanet.orchestrator;

import link.systemlukas.arenanet.common.RedisBus;

/**
 * Monotonic arena counter backed by Redis INCR. The in-memory floor keeps
 * numbers increasing when Redis is unavailable.
 */
public final class RedisArenaCounter implements ArenaCounter {

    static final String KEY = "an:orchestrator:arena-counter";

    private final RedisBus bus;
    /**
     * Highest number handed out or seen from Redis. Guarded by the synchronized next().
     */
    private long local;

    public RedisArenaCounter(RedisBus bus) {
        this.bus = bus;
    }

    @Override
    public synchronized long next(long highest) {
        // The last number handed out, also while Redis was away, is part of the floor.
        long floor = Math.max(local, highest);
        try {
            long value = bus.withRedis(j -> {
                long v = j.incr(KEY);
                if (v <= floor) {
                    // Counter is behind the floor: raise it so INCR
                    // never hands out a number already in use.
                    j.set(KEY, Long.toString(floor + 1));
                    return floor + 1;
                }
                return v;
            });
            local = Math.max(local, value);
            return value;
        } catch (RuntimeException e) {
            // Without Redis, the result is one above both the floor and the last number. Example:
            // local 7 with highest 3 returns 8.
            local = Math.max(local, highest) + 1;
            return local;
        }
    }
}
