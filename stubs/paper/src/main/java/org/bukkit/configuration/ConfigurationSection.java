// Stand-in: a section of YAML settings, read by dotted path, falling back to its defaults.
package org.bukkit.configuration;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ConfigurationSection {
    private final Map<String, Object> values = new LinkedHashMap<>();
    private final ConfigurationSection root;
    private final String path;

    protected ConfigurationSection() {
        this.root = this;
        this.path = "";
    }

    private ConfigurationSection(ConfigurationSection root, String path) {
        this.root = root;
        this.path = path;
    }

    /** Where a missing path is looked up; only the root holds defaults. */
    protected ConfigurationSection defaults() { return root == this ? null : root.defaults(); }

    public Set<String> getKeys(boolean deep) {
        Set<String> out = new LinkedHashSet<>();
        ConfigurationSection d = defaultSection();
        // Keys of the defaults are always listed; Bukkit adds them only when the root's
        // copyDefaults option is on.
        if (d != null) out.addAll(d.getKeys(deep));
        for (Map.Entry<String, Object> e : values.entrySet()) {
            out.add(e.getKey());
            if (deep && e.getValue() instanceof ConfigurationSection s) {
                for (String k : s.getKeys(true)) out.add(e.getKey() + "." + k);
            }
        }
        return out;
    }

    private ConfigurationSection defaultSection() {
        ConfigurationSection d = defaults();
        if (d == null) return null;
        return path.isEmpty() ? d : d.getConfigurationSection(path);
    }

    public Object get(String key) {
        int dot = key.indexOf('.');
        Object v = dot < 0 ? values.get(key)
                : values.get(key.substring(0, dot)) instanceof ConfigurationSection s ? s.getOwn(key.substring(dot + 1)) : null;
        if (v != null) return v;
        ConfigurationSection d = defaults();
        return d == null ? null : d.get(path.isEmpty() ? key : path + "." + key);
    }

    private Object getOwn(String key) {
        int dot = key.indexOf('.');
        if (dot < 0) return values.get(key);
        return values.get(key.substring(0, dot)) instanceof ConfigurationSection s ? s.getOwn(key.substring(dot + 1)) : null;
    }

    public void set(String key, Object value) {
        int dot = key.indexOf('.');
        if (dot < 0) {
            if (value == null) values.remove(key);
            else values.put(key, value instanceof Map<?, ?> m ? section(key, m) : value);
            return;
        }
        String head = key.substring(0, dot);
        // Creates the missing section even when value is null; Bukkit returns without creating it
        // when removing a value.
        if (!(values.get(head) instanceof ConfigurationSection)) values.put(head, new ConfigurationSection(root, child(head)));
        ((ConfigurationSection) values.get(head)).set(key.substring(dot + 1), value);
    }

    private String child(String key) { return path.isEmpty() ? key : path + "." + key; }

    private ConfigurationSection section(String key, Map<?, ?> map) {
        ConfigurationSection s = new ConfigurationSection(root, child(key));
        map.forEach((k, v) -> s.set(String.valueOf(k), v));
        return s;
    }

    public boolean contains(String key) { return get(key) != null; }

    public boolean isConfigurationSection(String key) { return get(key) instanceof ConfigurationSection; }

    public ConfigurationSection getConfigurationSection(String key) {
        return get(key) instanceof ConfigurationSection s ? s : null;
    }

    public String getString(String key) {
        Object v = get(key);
        return v == null || v instanceof ConfigurationSection ? null : String.valueOf(v);
    }

    public List<?> getList(String key) { return get(key) instanceof List<?> l ? l : null; }
}
