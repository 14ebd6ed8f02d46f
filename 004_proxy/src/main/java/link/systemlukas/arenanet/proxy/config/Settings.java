package link.systemlukas.arenanet.proxy.config;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import link.systemlukas.arenanet.libs.snakeyaml.LoaderOptions;
import link.systemlukas.arenanet.libs.snakeyaml.Yaml;
import link.systemlukas.arenanet.libs.snakeyaml.constructor.SafeConstructor;
import link.systemlukas.arenanet.libs.snakeyaml.error.YAMLException;

/**
 * Typed settings access over config.yml: nested YAML flattened to dotted keys, overridden by
 * environment variables in the {@code ARENANET_} namespace (dots and hyphens become
 * underscores, uppercased: {@code ARENANET_QUEUE_WINDOW_START} overrides
 * {@code queue.window-start}). A non-blank environment value wins. Type mismatches do not crash:
 * they collect {@link #errors()} and fall back to the default.
 */
public final class Settings {

    private final Map<String, Object> values;
    private final Function<String, String> env;
    private final List<String> errors = new ArrayList<>();

    public Settings(Map<String, Object> flat, Function<String, String> env) {
        this.values = flat;
        this.env = env;
    }

    /** Parses YAML text into flattened settings; syntax errors become {@link #errors()}. */
    public static Settings parse(String yamlText, Function<String, String> env) {
        Map<String, Object> flat = new LinkedHashMap<>();
        List<String> parseErrors = new ArrayList<>();
        try {
            LoaderOptions options = new LoaderOptions();
            // Cap alias expansion so an anchor-bomb config cannot exhaust memory.
            options.setMaxAliasesForCollections(10);
            SafeConstructor safe = new SafeConstructor(options);
            Object root = new Yaml(safe).load(yamlText);
            // An empty document loads as null and gives no settings and no error; a scalar or list
            // at the root is an error.
            if (root instanceof Map<?, ?> map) {
                flatten("", map, flat);
            } else if (root != null) {
                parseErrors.add("the document must be a mapping of settings");
            }
        } catch (YAMLException | ClassCastException e) {
            parseErrors.add("invalid YAML: " + e.getMessage());
        }
        Settings s = new Settings(flat, env);
        s.errors.addAll(parseErrors);
        return s;
    }

    private static void flatten(String prefix, Map<?, ?> map, Map<String, Object> out) {
        for (Map.Entry<?, ?> e : map.entrySet()) {
            // Nested maps become dotted keys: {queue: {tick-millis: 500}} gives
            // "queue.tick-millis". Lists stay whole values.
            String key = prefix.isEmpty() ? String.valueOf(e.getKey()) : prefix + "." + e.getKey();
            if (e.getValue() instanceof Map<?, ?> nested) {
                flatten(key, nested, out);
            } else {
                out.put(key, e.getValue());
            }
        }
    }

    /** Problems found while parsing or converting (empty when the file is clean). */
    public List<String> errors() {
        // A snapshot; later reads can still add errors.
        return List.copyOf(errors);
    }

    /** True if the key is present (in YAML or as an environment override). */
    public boolean has(String key) {
        // Any non-null environment value counts, even a blank one. raw ignores blank values, so a
        // key can be present here while strings() still returns the file value or an empty list.
        return values.containsKey(key) || env.apply(envName(key)) != null;
    }

    /** All key names present in the file; used to detect unknown (mistyped) keys. */
    public Set<String> keys() {
        // Only keys from the file; environment overrides are not listed.
        return Set.copyOf(values.keySet());
    }

    /** Maps a dotted key to its environment variable name. */
    static String envName(String key) {
        // For example, db.pool-size maps to ARENANET_DB_POOL_SIZE.
        return "ARENANET_" + key.toUpperCase().replace('.', '_').replace('-', '_');
    }

    private Object raw(String key) {
        String fromEnv = env.apply(envName(key));
        // A blank environment value falls through to the YAML value. A used value is trimmed and
        // is always a String.
        if (fromEnv != null && !fromEnv.isBlank()) {
            return fromEnv.trim();
        }
        return values.get(key);
    }

    public String string(String key, String fallback) {
        Object v = raw(key);
        return v == null ? fallback : String.valueOf(v);
    }

    public int integer(String key, int fallback, int min, int max) {
        Object v = raw(key);
        if (v == null) {
            return fallback;
        }
        try {
            // YAML numbers go through intValue, so 2.9 becomes 2; a text value must be a plain
            // integer, so "2.9" is an error.
            int n = v instanceof Number num ? num.intValue() : Integer.parseInt(String.valueOf(v).trim());
            // Out-of-range values are not clamped: the error is recorded and the fallback
            // returned, so a tick of 50 yields 1000.
            if (n < min || n > max) {
                errors.add(key + " must be between " + min + " and " + max + ", got " + n);
                return fallback;
            }
            return n;
        } catch (NumberFormatException e) {
            errors.add(key + " must be a whole number, got '" + v + "'");
            return fallback;
        }
    }

    public boolean bool(String key, boolean fallback) {
        Object v = raw(key);
        if (v == null) {
            return fallback;
        }
        if (v instanceof Boolean b) {
            return b;
        }
        // Case-insensitive: true/yes/1 and false/no/0 are accepted; anything else is an error and
        // returns the fallback.
        String t = String.valueOf(v).trim().toLowerCase();
        if (t.equals("true") || t.equals("yes") || t.equals("1")) {
            return true;
        }
        if (t.equals("false") || t.equals("no") || t.equals("0")) {
            return false;
        }
        errors.add(key + " must be true or false, got '" + v + "'");
        return fallback;
    }

    /** A YAML list of strings, or another value split on commas. Empty when absent. */
    public List<String> strings(String key) {
        Object v = raw(key);
        if (v == null) {
            return List.of();
        }
        List<String> out = new ArrayList<>();
        // List elements are stringified as they are, blanks included. Other values are split on
        // commas with blank parts dropped: "a, ,b" gives [a, b].
        if (v instanceof List<?> list) {
            list.forEach(o -> out.add(String.valueOf(o)));
        } else {
            for (String part : String.valueOf(v).split(",")) {
                if (!part.isBlank()) {
                    out.add(part.trim());
                }
            }
        }
        return out;
    }
}
