// Stand-in: values by key.
package org.bukkit;

import java.util.Map;

import net.kyori.adventure.key.Key;

/**
 * Bukkit's Registry is an interface; this stub is a class over one fixed map.
 */
public final class Registry<T> {
    private final Map<NamespacedKey, T> values;

    public Registry(Map<NamespacedKey, T> values) { this.values = Map.copyOf(values); }

    public T get(Key key) { return values.get(new NamespacedKey(key.namespace(), key.value())); }
}
