/*
 * Flattens a Bukkit configuration tree into dotted paths mapped to lists of strings, the shape
 * MessageBook works with. walk recurses into sub-sections, turns a list into its elements' string
 * forms and wraps any other non-null value as a one-item list. A null root yields an empty map.
 */
package link.systemlukas.arenanet.lobby.config;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;

public final class YamlFlatten {

    private YamlFlatten() {
    }

    public static Map<String, List<String>> flatten(ConfigurationSection root) {
        Map<String, List<String>> out = new LinkedHashMap<>();
        if (root != null) {
            walk(root, "", out);
        }
        return out;
    }

    private static void walk(ConfigurationSection section, String prefix, Map<String, List<String>> out) {
        // e.g. title: {join: hi} becomes title.join mapped to [hi]; the LinkedHashMap keeps file
        // order, and null values are skipped.
        for (String key : section.getKeys(false)) {
            Object v = section.get(key);
            String path = prefix + key;
            if (v instanceof ConfigurationSection child) {
                walk(child, path + ".", out);
            } else if (v instanceof List<?> list) {
                List<String> lines = new ArrayList<>(list.size());
                for (Object o : list) {
                    lines.add(String.valueOf(o));
                }
                out.put(path, lines);
            } else if (v != null) {
                out.put(path, List.of(String.valueOf(v)));
            }
        }
    }
}
