package link.systemlukas.arenanet.common;

import java.util.Map;

/**
 * Environment lookups. Blank values count as unset; invalid values and missing required keys throw
 * IllegalStateException, which every entry point turns into a clean exit.
 */
public final class Env {

    private final Map<String, String> values;

    private Env(Map<String, String> values) {
        this.values = values;
    }

    /** Backed by the process environment. */
    public static Env system() {
        return new Env(System.getenv());
    }

    /** Backed by a map, for defaults and tests. */
    public static Env of(Map<String, String> values) {
        return new Env(Map.copyOf(values));
    }

    /** The value of the key, or the fallback (which may be null) when it is unset or blank. */
    public String get(String key, String fallback) {
        String v = values.get(key);
        return v == null || v.isBlank() ? fallback : v.trim();
    }

    public int getInt(String key, int fallback) {
        String v = get(key, null);
        if (v == null) {
            return fallback;
        }
        try {
            return Integer.parseInt(v);
        } catch (NumberFormatException e) {
            throw new IllegalStateException(key + " is not a whole number: " + v);
        }
    }

    /** Lenient: true/false, 1/0, yes/no and on/off; anything else gives the fallback. */
    public boolean getBool(String key, boolean fallback) {
        String v = get(key, "").toLowerCase();
        return switch (v) {
            case "true", "1", "yes", "on" -> true;
            case "false", "0", "no", "off" -> false;
            default -> fallback;
        };
    }

    public String require(String key) {
        String v = get(key, null);
        if (v == null) {
            throw new IllegalStateException("missing required environment variable " + key);
        }
        return v;
    }
}
