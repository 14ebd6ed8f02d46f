// Stand-in: a namespaced key ("plugin:key").
package org.bukkit;

import java.util.Locale;

import net.kyori.adventure.key.Key;

import org.bukkit.plugin.Plugin;

public final class NamespacedKey implements Key {
    private final String namespace;
    private final String key;

    public NamespacedKey(String namespace, String key) {
        this.namespace = namespace.toLowerCase(Locale.ROOT);
        this.key = key.toLowerCase(Locale.ROOT);
    }

    public NamespacedKey(Plugin plugin, String key) { this(plugin.getName(), key); }

    public static NamespacedKey minecraft(String key) { return new NamespacedKey("minecraft", key); }

    public String getNamespace() { return namespace; }

    public String getKey() { return key; }

    @Override
    public String namespace() { return namespace; }

    @Override
    public String value() { return key; }

    @Override
    public String asString() { return namespace + ":" + key; }

    @Override
    public boolean equals(Object o) { return o instanceof Key k && k.asString().equals(asString()); }

    @Override
    public int hashCode() { return asString().hashCode(); }

    @Override
    public String toString() { return asString(); }
}
