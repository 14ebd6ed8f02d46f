/*
 * Builds the orchestrator's settings from environment variables and throws IllegalStateException
 * on any bad value, so startup can stop before Docker or Redis is used. from() assembles the
 * scaling limits, the arena container settings and the loop and port settings. The helpers below
 * it convert seconds to milliseconds, parse memory sizes, collect extra container env pairs and
 * split the start command. The Redis URL is read once and shared by the orchestrator and the
 * arenas.
 */
package link.systemlukas.arenanet.orchestrator;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import link.systemlukas.arenanet.common.Env;
import link.systemlukas.arenanet.common.scaling.ScalingConfig;

public record OrchestratorConfig(
        String redisUrl,
        String dockerHost,
        ScalingConfig scaling,
        ArenaSettings arena,
        String prefix,
        int tickSeconds,
        int metricsPort,
        long startFailureBackoffMs) {

    public static OrchestratorConfig from(Env env) {
        // Every duration is given in seconds and stored in milliseconds by seconds(), so the idle
        // default of 90 becomes 90000.
        ScalingConfig scaling = new ScalingConfig(
                env.getInt("ARENANET_MIN_ARENAS", 2),
                env.getInt("ARENANET_MAX_ARENAS", 6),
                env.getInt("ARENANET_MIN_IDLE", 1),
                seconds(env, "ARENANET_IDLE_SECONDS", 90),
                seconds(env, "ARENANET_START_COOLDOWN_SECONDS", 10),
                seconds(env, "ARENANET_STARTUP_GRACE_SECONDS", 60),
                seconds(env, "ARENANET_STARTUP_TIMEOUT_SECONDS", 180),
                seconds(env, "ARENANET_DRAIN_TIMEOUT_SECONDS", 120),
                seconds(env, "ARENANET_SCALE_DOWN_COOLDOWN_SECONDS", 30));

        String prefix = env.get("ARENANET_ARENA_PREFIX", "arenanet-arena-");
        // The object is thrown away; only the checks its constructor runs matter here.
        new ManagedGuard(prefix); // validates the prefix up front, before Docker is touched

        // Read once and passed both to the config and to ArenaSettings, so the orchestrator and
        // its arenas use the same Redis.
        String redisUrl = env.require("ARENANET_REDIS_URL");

        ArenaSettings arena = new ArenaSettings(
                env.get("ARENANET_ARENA_IMAGE", "arenanet/paper:1.0.0"),
                env.get("ARENANET_ARENA_NETWORK", "arenanet-net"),
                parseMemory(env.get("ARENANET_ARENA_MEMORY", "1280m")),
                env.get("ARENANET_ARENA_HEAP", "768M"),
                env.getInt("ARENANET_ARENA_VIEW_DISTANCE", 6),
                env.getInt("ARENANET_ARENA_MAX_PLAYERS", 24),
                redisUrl,
                env.require("ARENANET_FORWARDING_SECRET"),
                extraEnv(env),
                command(env.get("ARENANET_ARENA_COMMAND", "")));

        int tick = env.getInt("ARENANET_TICK_SECONDS", 2);
        // Values outside 1..60 abort startup, in the same way a negative duration does in
        // seconds().
        if (tick < 1 || tick > 60) {
            throw new IllegalStateException("ARENANET_TICK_SECONDS must be between 1 and 60");
        }
        return new OrchestratorConfig(
                redisUrl,
                env.get("DOCKER_HOST", "tcp://docker-proxy:2375"),
                scaling,
                arena,
                prefix,
                tick,
                env.getInt("ARENANET_METRICS_PORT", 9100),
                30_000);
    }

    private static long seconds(Env env, String key, int fallback) {
        // Zero is accepted and only negatives are rejected; 1000L widens to long before the
        // multiply, so 3000000 seconds gives 3000000000 ms without int overflow.
        int v = env.getInt(key, fallback);
        if (v < 0) {
            throw new IllegalStateException(key + " must not be negative");
        }
        return v * 1000L;
    }

    /** Parses Docker's memory notation: plain bytes, or with a k/m/g (binary) suffix. */
    static long parseMemory(String text) {
        // Trimming and lower-casing make " 1280M" and "1280m" parse the same way.
        String t = text.trim().toLowerCase();
        long factor = 1;
        // Only one suffix is stripped and the factors are binary, so "1280m" gives 1280 × 1048576
        // = 1342177280 bytes, while a bare "1280" means 1280 bytes.
        if (t.endsWith("g")) {
            factor = 1L << 30;
            t = t.substring(0, t.length() - 1);
        } else if (t.endsWith("m")) {
            factor = 1L << 20;
            t = t.substring(0, t.length() - 1);
        } else if (t.endsWith("k")) {
            factor = 1L << 10;
            t = t.substring(0, t.length() - 1);
        }
        // Only NumberFormatException is caught, so input such as "1.5g" or "abc" is reported as
        // not a size, while the minimum-size exception passes through unchanged.
        try {
            long v = Long.parseLong(t.trim()) * factor;
            // The minimum is 256 MiB (268435456 bytes), so "255m" is rejected and "262144k" is
            // accepted.
            if (v < 256L << 20) {
                throw new IllegalStateException("ARENANET_ARENA_MEMORY must be at least 256m, got " + text);
            }
            return v;
        } catch (NumberFormatException e) {
            throw new IllegalStateException("ARENANET_ARENA_MEMORY is not a size: " + text);
        }
    }

    /**
     * Extra container env for the arenas: the proxy online mode, if set, plus
     * the comma-separated KEY=value pairs of ARENANET_ARENA_EXTRA_ENV.
     */
    private static Map<String, String> extraEnv(Env env) {
        // The LinkedHashMap keeps insertion order, and a repeated key overwrites the earlier
        // value, including the proxy mode entry.
        Map<String, String> out = new LinkedHashMap<>();
        // Optional: only passed on when set.
        String proxyMode = env.get("ARENANET_PROXY_ONLINE_MODE", "");
        if (!proxyMode.isEmpty()) {
            out.put("ARENANET_PROXY_ONLINE_MODE", proxyMode);
        }
        String extra = env.get("ARENANET_ARENA_EXTRA_ENV", "");
        // An empty setting splits into one blank entry, which is skipped, as are blanks left by
        // trailing or doubled commas.
        for (String pair : extra.split(",")) {
            if (pair.isBlank()) {
                continue;
            }
            int eq = pair.indexOf('=');
            // An eq of -1 (no '=') or 0 (empty key) is rejected; the value may be empty or hold
            // more '=' signs.
            if (eq < 1) {
                throw new IllegalStateException(
                        "ARENANET_ARENA_EXTRA_ENV entries must look like KEY=value, got '" + pair + "'");
            }
            // Key and value are trimmed, and the split is at the first '=', so " A = b=c " becomes
            // key "A" and value "b=c".
            out.put(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
        }
        return out;
    }

    private static List<String> command(String text) {
        // Splitting is on whitespace with no quoting, so "java -jar x.jar" becomes three entries;
        // a blank setting gives an empty list.
        return text.isBlank() ? List.of() : List.of(text.trim().split("\\s+"));
    }
}
