// Stand-in: permissions a plugin sets on one player; a set value overrides the defaults and op.
package org.bukkit.permissions;

import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.plugin.Plugin;

public class PermissionAttachment {
    private final Plugin plugin;
    private final Map<String, Boolean> permissions = new LinkedHashMap<>();

    public PermissionAttachment(Plugin plugin) { this.plugin = plugin; }

    public Map<String, Boolean> getPermissions() { return Map.copyOf(permissions); }

    public void setPermission(String node, boolean value) { permissions.put(node, value); }

    public void unsetPermission(String node) { permissions.remove(node); }
}
