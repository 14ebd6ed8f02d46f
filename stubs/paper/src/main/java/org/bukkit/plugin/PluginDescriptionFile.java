// Stand-in: a parsed plugin.yml (name, main, version, depend, softdepend, commands, permissions).
package org.bukkit.plugin;

import java.util.List;
import java.util.Map;

import io.papermc.paper.plugin.configuration.PluginMeta;

public class PluginDescriptionFile implements PluginMeta {
    private final Map<String, Object> yaml;

    public PluginDescriptionFile(Map<String, Object> yaml) {
        for (String key : new String[] {"name", "main", "version"}) {
            if (!(yaml.get(key) instanceof String || yaml.get(key) instanceof Number)) {
                throw new IllegalArgumentException("plugin.yml has no " + key);
            }
        }
        this.yaml = yaml;
    }

    public String getName() { return String.valueOf(yaml.get("name")); }

    @Override
    public String getVersion() { return String.valueOf(yaml.get("version")); }

    public String getMainClass() { return String.valueOf(yaml.get("main")); }

    public List<String> getDepend() { return list("depend"); }

    public List<String> getSoftDepend() { return list("softdepend"); }

    @SuppressWarnings("unchecked")
    public Map<String, Map<String, Object>> getCommands() {
        Object c = yaml.get("commands");
        return c instanceof Map<?, ?> m ? (Map<String, Map<String, Object>>) m : Map.of();
    }

    @SuppressWarnings("unchecked")
    public Map<String, Map<String, Object>> getPermissions() {
        Object p = yaml.get("permissions");
        return p instanceof Map<?, ?> m ? (Map<String, Map<String, Object>>) m : Map.of();
    }

    @SuppressWarnings("unchecked")
    private List<String> list(String key) {
        Object v = yaml.get(key);
        return v instanceof List<?> l ? (List<String>) l : List.of();
    }
}
