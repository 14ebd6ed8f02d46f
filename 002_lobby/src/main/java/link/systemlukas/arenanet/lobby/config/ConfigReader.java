/*
 * Reads typed values from a Bukkit configuration section. Problems go into one list shared by a
 * reader and every child created through section(), each tagged with the dotted path built up in
 * prefix, so errors() reports problems from all nested readers together. A missing section gives a
 * reader with a null root, on which every lookup returns its default without complaint. problem()
 * lets callers add their own findings under the same path.
 */
package link.systemlukas.arenanet.lobby.config;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;

/**
 * Fault-tolerant accessor over a YAML {@link ConfigurationSection}.
 *
 * <p>Every getter returns a default and records a human-readable problem instead of
 * throwing; the collected problems are available through {@link #errors()}.
 */
public final class ConfigReader {

    private final ConfigurationSection root;
    private final String prefix;
    /**
     * Shared by reference with every reader derived through section(), never copied between them.
     */
    private final List<String> errors;

    public ConfigReader(ConfigurationSection root) {
        this(root, "", new ArrayList<>());
    }

    private ConfigReader(ConfigurationSection root, String prefix, List<String> errors) {
        this.root = root;
        this.prefix = prefix;
        this.errors = errors;
    }

    public List<String> errors() {
        // Callers get a copy that they cannot use to change the shared list; problems recorded
        // later do not appear in an earlier snapshot.
        return List.copyOf(errors);
    }

    public ConfigReader section(String name) {
        // A missing sub-section is not recorded as a problem; e.g. section("a").section("b") on an
        // empty config still yields prefix "a.b." and defaults.
        ConfigurationSection s = root == null ? null : root.getConfigurationSection(name);
        return new ConfigReader(s, prefix + name + ".", errors);
    }

    public boolean has(String key) {
        return root != null && root.contains(key);
    }

    public Set<String> keys() {
        return root == null ? Set.of() : root.getKeys(false);
    }

    private void error(String key, String message) {
        errors.add(prefix + key + ": " + message);
    }

    private Object raw(String key) {
        return root == null ? null : root.get(key);
    }

    public int integer(String key, int def, int min, int max) {
        Object v = raw(key);
        // A missing key is silent and is not a problem.
        if (v == null) return def;
        // Accepts any Number with no fractional part, so a YAML 3.0 passes as 3 while 3.5 is
        // rejected as not whole.
        if (v instanceof Number n && n.doubleValue() == Math.rint(n.doubleValue())) {
            int i = n.intValue();
            if (i >= min && i <= max) return i;
            error(key, "must be between " + min + " and " + max + ", got " + i);
            return def;
        }
        error(key, "must be a whole number, got '" + v + "'");
        return def;
    }

    public double decimal(String key, double def, double min, double max) {
        Object v = raw(key);
        if (v == null) return def;
        if (v instanceof Number n) {
            double d = n.doubleValue();
            // NaN fails every comparison, so it is checked explicitly; otherwise it would pass the
            // range test.
            if (Double.isNaN(d) || d < min || d > max) {
                error(key, "must be between " + min + " and " + max + ", got " + d);
                return def;
            }
            return d;
        }
        error(key, "must be a number, got '" + v + "'");
        return def;
    }

    public boolean bool(String key, boolean def) {
        Object v = raw(key);
        if (v == null) return def;
        if (v instanceof Boolean b) return b;
        error(key, "must be true or false, got '" + v + "'");
        return def;
    }

    public String string(String key, String def) {
        Object v = raw(key);
        if (v == null) return def;
        // Scalars are turned into text, e.g. 42 becomes "42" and true becomes "true"; lists and
        // maps are rejected.
        if (!(v instanceof String) && !(v instanceof Number) && !(v instanceof Boolean)) {
            error(key, "must be text");
            return def;
        }
        return String.valueOf(v);
    }

    public List<String> stringList(String key, List<String> def) {
        Object v = raw(key);
        if (v == null) return def;
        if (v instanceof List<?> list) {
            List<String> out = new ArrayList<>();
            // Every element is turned into text, nested lists included, and no problem is
            // recorded.
            for (Object o : list) out.add(String.valueOf(o));
            return out;
        }
        error(key, "must be a list");
        return def;
    }

    /** Resolves an item material, dropping to {@code def} on typos instead of crashing. */
    public Material material(String key, Material def) {
        // Going through string() means a non-text value is recorded there, and the default's own
        // name is then matched.
        String name = string(key, def.name());
        Material m = Material.matchMaterial(name.toUpperCase(Locale.ROOT));
        // Legacy entries and AIR are treated as unknown items.
        if (m == null || m.isLegacy() || m == Material.AIR) {
            error(key, "unknown item '" + name + "'" + hint(name));
            return def;
        }
        return m;
    }

    /**
     * "Did you mean" for a typo: the first material whose name contains, or is contained in,
     * the given one.
     */
    private static String hint(String name) {
        // Spaces become underscores, so "oak log" is compared as OAK_LOG.
        String needle = name.toUpperCase(Locale.ROOT).replace(' ', '_');
        for (Material m : Material.values()) {
            if (m.isLegacy() || m == Material.AIR) continue;
            // Returns the first hit in enum order, not the closest name.
            if (m.name().contains(needle) || needle.contains(m.name())) {
                return " (did you mean " + m.name() + "?)";
            }
        }
        return "";
    }

    /** Parses an {@code rrggbb} colour with an optional leading {@code #}, dropping to {@code def} on anything else. */
    public int color(String key, int def) {
        Object v = raw(key);
        if (v == null) return def;
        // Any scalar is turned into text first, so a YAML number such as 123456 also passes and is
        // read as hex.
        String s = String.valueOf(v).trim();
        if (s.startsWith("#")) s = s.substring(1);
        if (!s.matches("[0-9a-fA-F]{6}")) {
            error(key, "must be a colour like #ff7a1a, got '" + v + "'");
            return def;
        }
        // Six hex digits fit in 24 bits, so the result lies between 0 and 0xFFFFFF, e.g. "#ff7a1a"
        // gives 16742938.
        return Integer.parseInt(s, 16);
    }

    /** Records a problem found by the caller. */
    public void problem(String key, String message) {
        // Adds the problem under this reader's prefix, in the same list the getters use.
        error(key, message);
    }
}
