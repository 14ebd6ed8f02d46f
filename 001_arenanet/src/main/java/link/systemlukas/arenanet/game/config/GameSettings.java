/*
 * Loads every match tunable from a parsed flat dotted-key map plus environment overrides. Each
 * value is range-checked through the private Reader, which falls back to a default and records a
 * message instead of throwing. load reads all keys in sequence, then hands the collected problems
 * to the record, whose constructor makes immutable copies of the three lists. timings,
 * maxDurationMs and zone convert the stored seconds to milliseconds on demand, and zone also
 * clamps the configured phase radii to a map's start radius.
 */
package link.systemlukas.arenanet.game.config;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import link.systemlukas.arenanet.common.Env;
import link.systemlukas.arenanet.game.lifecycle.MatchLifecycle;
import link.systemlukas.arenanet.game.rules.CoreDamageTable;
import link.systemlukas.arenanet.game.zone.ZoneSchedule;

/**
 * Every tunable of a running match — match flow, respawns, the core, the zone and
 * the resource generators — read from a flat dotted-key map with env overrides.
 * Pure data + a load that collects problems instead of throwing; the parts the
 * engine needs (timings, the zone schedule) are derived here so they can never be
 * built from inconsistent numbers.
 *
 * @param maxDurationSeconds safety-net time limit of one match
 * @param coreHp             starting HP of each team's Core
 * @param mapRotation        the map rotation pool
 * @param testMode           env {@code ARENANET_TEST_MODE}
 *
 * @see MatchLifecycle.Timings
 * @see ZoneSchedule
 */
public record GameSettings(
        int countdownSeconds,
        int rosterTimeoutSeconds,
        int endingSeconds,
        int maxDurationSeconds,
        int respawnSeconds,
        int respawnProtectionSeconds,
        int rejoinGraceSeconds,
        int recordedWaitSeconds,
        int resultRetrySeconds,
        int resultMaxSeconds,
        int coreHp,
        int attackCooldownMs,
        CoreDamageTable coreDamage,
        int zoneStartSeconds,
        double zoneBaseDamage,
        double zoneDamageStep,
        List<ZoneSchedule.Phase> zonePhases,
        int slagIntervalMs,
        int cellsIntervalMs,
        int shardsIntervalMs,
        int generatorMaxItems,
        List<String> mapRotation,
        String mapsDirectory,
        String mapsOutputDirectory,
        boolean testMode,
        List<String> problems) {

    /**
     * List.copyOf gives immutable copies, so later changes to the lists passed in, such as the
     * Reader's problems list, cannot alter a built settings object. It also rejects null lists or
     * null elements.
     */
    public GameSettings {
        zonePhases = List.copyOf(zonePhases);
        mapRotation = List.copyOf(mapRotation);
        problems = List.copyOf(problems);
    }

    /** The match lifecycle timings (roster wait · countdown · ending). */
    public MatchLifecycle.Timings timings() {
        // Multiplying by 1000L widens to long before the multiplication, so large second values
        // cannot overflow int.
        return new MatchLifecycle.Timings(
                rosterTimeoutSeconds * 1000L, countdownSeconds * 1000L, endingSeconds * 1000L);
    }

    /** Global safety-net limit of one match. */
    public long maxDurationMs() {
        return maxDurationSeconds * 1000L;
    }

    /** The shrink schedule for a map with the given builder-set start radius. */
    public ZoneSchedule zone(double startRadius) {
        // A phase can never demand a bigger radius than the one before.
        List<ZoneSchedule.Phase> phases = new ArrayList<>();
        // previous starts at the map's radius, so the first phase is clamped too. With start 50
        // and configured radii 60, 30, 12 the phases come out as 50, 30, 12; with start 20 they
        // are 20, 20, 12.
        double previous = startRadius;
        for (ZoneSchedule.Phase p : zonePhases) {
            double r = Math.min(p.radius(), previous);
            phases.add(new ZoneSchedule.Phase(p.shrinkMs(), p.holdMs(), r));
            previous = r;
        }
        // Shrink and hold times are kept as configured and only the radii change; the zone start
        // delay is converted to milliseconds here.
        return new ZoneSchedule(zoneStartSeconds * 1000L, startRadius, phases, zoneBaseDamage, zoneDamageStep);
    }

    /** All defaults (no file, no env) — the baked-in tuning. */
    public static GameSettings defaults() {
        // With an empty map every file key is absent, so each setting read from the map takes its
        // coded default.
        return load(Map.of(), Env.of(Map.of()));
    }

    /** Loads from an already parsed flat dotted-key map, env overrides winning. */
    public static GameSettings load(Map<String, Object> flat, Env env) {
        Reader r = new Reader(flat, env);
        // The arguments are file key, env key (null for file-only settings), default, and
        // inclusive min and max. An out-of-range value is not clamped: a countdown of 200 exceeds
        // 120, so a problem is recorded and 10 is used.
        int countdown = r.integer("match.countdown-seconds", "ARENANET_GAME_COUNTDOWN_SECONDS", 10, 1, 120);
        int roster = r.integer("match.roster-timeout-seconds", "ARENANET_GAME_ROSTER_TIMEOUT_SECONDS", 30, 1, 600);
        int ending = r.integer("match.ending-seconds", "ARENANET_GAME_ENDING_SECONDS", 15, 3, 300);
        int maxDuration = r.integer("match.max-duration-seconds", "ARENANET_GAME_MAX_DURATION_SECONDS", 1200, 30, 7200);
        int respawn = r.integer("match.respawn-seconds", "ARENANET_GAME_RESPAWN_SECONDS", 5, 1, 60);
        // With no env key, respawn protection, like the other null-keyed settings, can only come
        // from the map; 0 is within range.
        int protect = r.integer("match.respawn-protection-seconds", null, 3, 0, 30);
        int grace = r.integer("match.rejoin-grace-seconds", "ARENANET_GAME_REJOIN_GRACE_SECONDS", 60, 3, 600);
        int recordedWait = r.integer("match.recorded-wait-seconds", null, 8, 1, 60);
        int retry = r.integer("match.result-retry-seconds", null, 5, 1, 60);
        int resultMax = r.integer("match.result-max-seconds", null, 60, 5, 600);

        int coreHp = r.integer("core.hp", "ARENANET_GAME_CORE_HP", 100, 1, 100000);
        int cooldown = r.integer("core.attack-cooldown-ms", null, 600, 50, 5000);
        // Each damage value missing from the map falls back to the matching field of the table's
        // own defaults, one value at a time.
        CoreDamageTable defaults = CoreDamageTable.defaults();
        CoreDamageTable damage = new CoreDamageTable(
                r.decimal("core.damage.hand", defaults.hand()),
                r.decimal("core.damage.wooden", defaults.wooden()),
                r.decimal("core.damage.stone", defaults.stone()),
                r.decimal("core.damage.golden", defaults.golden()),
                r.decimal("core.damage.iron", defaults.iron()),
                r.decimal("core.damage.diamond", defaults.diamond()),
                r.decimal("core.damage.netherite", defaults.netherite()));

        int zoneStart = r.integer("zone.start-seconds", "ARENANET_GAME_ZONE_START_SECONDS", 600, 0, 7200);
        // Decimal settings have no env override and accept only numeric map values from 0 to
        // 100000.
        double zoneBase = r.decimal("zone.base-core-damage", 0.5);
        double zoneStep = r.decimal("zone.damage-step", 0.5);
        List<ZoneSchedule.Phase> phases = r.zonePhases();

        int slag = r.integer("generators.slag-interval-ms", null, 2000, 200, 600000);
        int cells = r.integer("generators.cells-interval-ms", null, 8000, 200, 600000);
        int shards = r.integer("generators.shards-interval-ms", null, 30000, 200, 600000);
        int maxItems = r.integer("generators.max-items", null, 48, 4, 512);

        List<String> rotation = r.rotation();
        String dir = r.string("maps.directory", "ARENANET_MAPS_DIR", "/opt/arenanet/maps");
        String out = r.string("maps.output-directory", null, "maps-out");
        // Test mode comes only from the environment; no file key is read for it.
        boolean test = env.getBool("ARENANET_TEST_MODE", false);

        // r.problems is passed after every read, so it holds the messages from all of them,
        // including rotation and zone phases.
        return new GameSettings(countdown, roster, ending, maxDuration, respawn, protect, grace,
                recordedWait, retry, resultMax, coreHp, cooldown, damage, zoneStart, zoneBase, zoneStep,
                phases, slag, cells, shards, maxItems, rotation, dir, out, test, r.problems);
    }

    /** Reads typed values with range checks + problem collection (never throws). */
    private static final class Reader {
        private final Map<String, Object> flat;
        private final Env env;
        /**
         * Grows as values are read; load hands it to the record, which copies it.
         */
        final List<String> problems = new ArrayList<>();

        Reader(Map<String, Object> flat, Env env) {
            this.flat = flat;
            this.env = env;
        }

        int integer(String key, String envKey, int def, int min, int max) {
            // A non-null env value wins over the map entry even when the map has one. Env values
            // arrive as text and are parsed below.
            Object raw = envKey != null && env.get(envKey, null) != null ? env.get(envKey, null) : flat.get(key);
            if (raw == null) {
                return def;
            }
            try {
                // Map numbers are truncated by intValue, so 2.9 becomes 2. Anything else is
                // trimmed and parsed, and non-numeric text lands in the catch.
                int v = raw instanceof Number n ? n.intValue() : Integer.parseInt(String.valueOf(raw).trim());
                if (v < min || v > max) {
                    problems.add(key + " must be between " + min + " and " + max
                            + ", got " + v + "; using " + def);
                    return def;
                }
                return v;
            } catch (NumberFormatException e) {
                problems.add(key + " must be a number, got '" + raw + "'; using " + def);
                return def;
            }
        }

        double decimal(String key, double def) {
            Object raw = flat.get(key);
            if (raw == null) {
                return def;
            }
            // A numeric string such as "0.5" is not a Number, so it is rejected and the default is
            // used.
            if (raw instanceof Number n && n.doubleValue() >= 0 && n.doubleValue() <= 100000) {
                return n.doubleValue();
            }
            problems.add(key + " must be a non-negative number, got '" + raw + "'; using " + def);
            return def;
        }

        String string(String key, String envKey, String def) {
            String fromEnv = envKey == null ? null : env.get(envKey, null);
            if (fromEnv != null) {
                return fromEnv;
            }
            Object raw = flat.get(key);
            // A blank map value counts as absent, while the env value above is returned as it
            // came.
            return raw == null || String.valueOf(raw).isBlank() ? def : String.valueOf(raw).trim();
        }

        /** Rotation from env ({@code ARENANET_GAME_MAPS}, comma separated) or the file list. */
        List<String> rotation() {
            String fromEnv = env.get("ARENANET_GAME_MAPS", null);
            List<String> out = new ArrayList<>();
            if (fromEnv != null) {
                // Empty pieces from doubled or trailing commas are dropped, so "a,,b" gives a and
                // b.
                for (String s : fromEnv.split(",")) {
                    if (!s.isBlank()) {
                        out.add(s.trim());
                    }
                }
            } else if (flat.get("maps.rotation") instanceof List<?> l) {
                for (Object o : l) {
                    out.add(String.valueOf(o).trim());
                }
            }
            // An empty result from either source, or no source at all, falls back to the two
            // built-in maps.
            if (out.isEmpty()) {
                out.addAll(List.of("cinder-isles", "crown-isles"));
            }
            return out;
        }

        /** Zone phases from env ({@code shrink:hold:radius,...} seconds) or the file list. */
        List<ZoneSchedule.Phase> zonePhases() {
            List<ZoneSchedule.Phase> out = new ArrayList<>();
            String fromEnv = env.get("ARENANET_GAME_ZONE_PHASES", null);
            // NumberFormatException from the parse calls is an IllegalArgumentException, so bad
            // numbers and the shape checks all land in one catch.
            try {
                if (fromEnv != null) {
                    for (String part : fromEnv.split(",")) {
                        // Each env part is shrink, hold and radius, with the two times in seconds
                        // multiplied by 1000. For example, "120:60:60" becomes 120000 ms, 60000 ms
                        // and radius 60.
                        String[] f = part.trim().split(":");
                        if (f.length != 3) {
                            throw new IllegalArgumentException("expected shrink:hold:radius");
                        }
                        out.add(new ZoneSchedule.Phase(Long.parseLong(f[0].trim()) * 1000L,
                                Long.parseLong(f[1].trim()) * 1000L, Double.parseDouble(f[2].trim())));
                    }
                } else if (flat.get("zone.phases") instanceof List<?> l) {
                    for (Object o : l) {
                        if (!(o instanceof Map<?, ?> m)) {
                            throw new IllegalArgumentException("each phase must be a section");
                        }
                        // A missing or non-numeric time makes num throw; a missing radius becomes
                        // the text "null", which fails to parse.
                        out.add(new ZoneSchedule.Phase(num(m.get("shrink-seconds")) * 1000L,
                                num(m.get("hold-seconds")) * 1000L,
                                Double.parseDouble(String.valueOf(m.get("radius")))));
                    }
                }
            } catch (IllegalArgumentException e) {
                problems.add("zone.phases invalid (" + e.getMessage() + "); using the default schedule");
                // One bad phase discards those already parsed, so the schedule is either wholly
                // configured or wholly default.
                out.clear();
            }
            // The default is also reached when neither source gives phases or the file list is
            // empty.
            if (out.isEmpty()) {
                // Default schedule: shrink to 60 -> 30 -> 12.
                out.add(new ZoneSchedule.Phase(120_000L, 60_000L, 60.0));
                out.add(new ZoneSchedule.Phase(90_000L, 45_000L, 30.0));
                out.add(new ZoneSchedule.Phase(60_000L, 600_000L, 12.0));
            }
            return out;
        }

        /**
         * Only Number values count, so a numeric string is rejected; longValue truncates
         * fractions.
         */
        private static long num(Object o) {
            if (o instanceof Number n) {
                return n.longValue();
            }
            throw new IllegalArgumentException("phase seconds must be numbers");
        }
    }
}
