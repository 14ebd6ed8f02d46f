// Stand-in: names a registry.
package io.papermc.paper.registry;

import org.bukkit.enchantments.Enchantment;

public final class RegistryKey<T> {
    /**
     * Only this key exists here, unlike Paper.
     */
    public static final RegistryKey<Enchantment> ENCHANTMENT = new RegistryKey<>();

    private RegistryKey() {
    }
}
