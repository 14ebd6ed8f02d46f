/*
 * Serves seasonal ratings per mode and player from a concurrent cache and sends only the players
 * with no entry, or an expired one, to the Loader on the given executor. When every player is a
 * hit, the caller gets an already completed future and the executor is not used. Loaded ratings
 * are cached for the TTL, and players the loader leaves out get DEFAULT_ELO. On a loader failure
 * every missing player gets DEFAULT_ELO for a shorter time, and a warning is logged at most once
 * per minute. Entries are removed only by cleanup.
 */
package link.systemlukas.arenanet.proxy.queue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.function.LongSupplier;

import link.systemlukas.arenanet.protocol.GameMode;

/** Ratings read through a {@link Loader} with a short TTL cache. */
public final class CachedEloProvider implements EloProvider {
    /** Rating used for a player without a stored rating or when the lookup fails. */
    public static final int DEFAULT_ELO = 1000;

    /**
     * May return a map without some requested players; any exception it throws sends the whole
     * batch down the failure path.
     */
    @FunctionalInterface
    public interface Loader {
        Map<UUID, Integer> load(GameMode mode, Collection<UUID> uuids) throws Exception;
    }

    private static final System.Logger LOG = System.getLogger("arenanet.elo");
    /**
     * Caps how long a failed lookup pins DEFAULT_ELO. A 30000 ms TTL gives 5000 ms, and a 2000 ms
     * TTL stays at 2000 ms.
     */
    private static final long FAILURE_CACHE_MILLIS = 5_000;
    private static final long WARN_INTERVAL_MILLIS = 60_000;

    /**
     * Keyed by mode id, so one player holds a separate entry for each mode.
     */
    private record Key(String mode, UUID player) {
    }

    private record Cached(int elo, long expiresAt) {
    }

    private final Loader loader;
    private final Executor executor;
    private final LongSupplier clock;
    private final long ttlMillis;
    private final Map<Key, Cached> cache = new ConcurrentHashMap<>();
    /**
     * Starts at half of Long.MIN_VALUE so that now minus lastWarning cannot overflow on the first
     * failure. With MIN_VALUE, a now of 0 would wrap to a negative value and suppress the warning.
     */
    private volatile long lastWarning = Long.MIN_VALUE / 2;

    public CachedEloProvider(Loader loader, Executor executor, LongSupplier clock, long ttlMillis) {
        this.loader = loader;
        this.executor = executor;
        this.clock = clock;
        this.ttlMillis = ttlMillis;
    }

    @Override
    public CompletableFuture<Map<UUID, Integer>> lookup(GameMode mode, Collection<UUID> players) {
        long now = clock.getAsLong();
        Map<UUID, Integer> result = new HashMap<>();
        List<UUID> missing = new ArrayList<>();
        for (UUID p : players) {
            Cached c = cache.get(new Key(mode.id(), p));
            // An entry whose expiresAt equals now counts as expired, which matches the <= test in
            // cleanup.
            if (c != null && c.expiresAt() > now) {
                result.put(p, c.elo());
            } else {
                missing.add(p);
            }
        }
        if (missing.isEmpty()) {
            return CompletableFuture.completedFuture(result);
        }
        // The hits collected so far travel along as known and are merged with the loaded ratings
        // in the async result.
        return CompletableFuture.supplyAsync(() -> load(mode, missing, result), executor);
    }

    private Map<UUID, Integer> load(GameMode mode, List<UUID> missing, Map<UUID, Integer> known) {
        Map<UUID, Integer> out = new HashMap<>(known);
        long now = clock.getAsLong();
        try {
            Map<UUID, Integer> loaded = loader.load(mode, missing);
            for (UUID p : missing) {
                // A player the loader did not return is cached at DEFAULT_ELO for the full TTL,
                // just like a real rating.
                int elo = loaded.getOrDefault(p, DEFAULT_ELO);
                out.put(p, elo);
                cache.put(new Key(mode.id(), p), new Cached(elo, now + ttlMillis));
            }
        } catch (Exception e) {
            if (now - lastWarning >= WARN_INTERVAL_MILLIS) {
                lastWarning = now;
                LOG.log(System.Logger.Level.WARNING,
                        "rating lookup failed, using {0}: {1}", DEFAULT_ELO, e.getMessage());
            }
            for (UUID p : missing) {
                out.put(p, DEFAULT_ELO);
                cache.put(new Key(mode.id(), p),
                        new Cached(DEFAULT_ELO, now + Math.min(ttlMillis, FAILURE_CACHE_MILLIS)));
            }
        }
        return out;
    }

    /** Removes expired entries. */
    public void cleanup() {
        long now = clock.getAsLong();
        // This removes through the values view of the ConcurrentHashMap, so it can run while
        // lookups are in flight.
        cache.values().removeIf(c -> c.expiresAt() <= now);
    }

    int size() {
        return cache.size();
    }
}
