// Stand-in: a namespaced key ("plugin:key").
package org.bukkit;

import java.util.Locale;

import net.kyori.adventure.key.Key;

import org.bukkit.plugin.Plugin;

public final class NamespacedKey implements Key {
    private final String namespace;
    private final String key;

    /**
     * Both parts are lower-cased and nothing is checked, while Bukkit's constructor keeps the text
     * as given and throws for invalid characters.
     */
    public NamespacedKey(String namespace, String key) {
        this.namespace = namespace.toLowerCase(Locale.ROOT);
        this.key = key.toLowerCase(Locale.ROOT);
    }

    public NamespacedKey(Plugin plugin, String key) { this(plugin.getName(), key); }

    public static NamespacedKey minecraft(String key) { return new NamespacedKey("minecraft", key); }

    /** "namespace:key" or "key" (namespace minecraft); null when it is no valid key. */
    public static NamespacedKey fromString(String text) {
        int colon = text.indexOf(':');
        String ns = colon < 0 ? "minecraft" : text.substring(0, colon);
        String key = text.substring(colon + 1);
        if (!ns.matches("[a-z0-9._-]+") || !key.matches("[a-z0-9/._-]+")) return null;
        return new NamespacedKey(ns, key);
    }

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
