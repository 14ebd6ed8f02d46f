/*
 * Turns Bukkit configuration sections into plain Java maps, either nested or flattened to
 * dotted-path keys. Both paths send values through convert, which recurses into sections and list
 * elements.
 */
package link.systemlukas.arenanet.game.world;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;

/** ConfigurationSection conversions to plain maps. */
public final class YamlMaps {

    private YamlMaps() {
    }

    /** A nested-map copy: sections become maps, lists become fresh unmodifiable lists. */
    public static Map<String, Object> nested(final ConfigurationSection section) {
        final Map<String, Object> out = new LinkedHashMap<>();
        // Only direct children are listed here; deeper levels come from convert recursing into
        // each child section.
        for (String key : section.getKeys(false)) {
            out.put(key, convert(section.get(key)));
        }
        return out;
    }

    /** Every leaf at its dotted path. */
    public static Map<String, Object> flat(final ConfigurationSection section) {
        final Map<String, Object> out = new LinkedHashMap<>();
        for (String key : section.getKeys(true)) {
            final Object v = section.get(key);
            // Sections are skipped because deep keys already list their leaves, so "a.b: 1" yields
            // only the key "a.b", not "a".
            if (!(v instanceof ConfigurationSection)) {
                out.put(key, convert(v));
            }
        }
        return out;
    }

    private static Object convert(final Object v) {
        if (v instanceof ConfigurationSection s) {
            return nested(s);
        }
        if (v instanceof List<?> l) {
            // Sections inside lists become maps too, and the result is an unmodifiable list.
            return l.stream().map(YamlMaps::convert).toList();
        }
        return v;
    }
}
