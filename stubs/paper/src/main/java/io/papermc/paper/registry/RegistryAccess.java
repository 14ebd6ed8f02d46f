// Stand-in: hands out the server's registries.
package io.papermc.paper.registry;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.NamespacedKey;
import org.bukkit.Registry;
import org.bukkit.enchantments.Enchantment;

public final class RegistryAccess {
    private static final RegistryAccess INSTANCE = new RegistryAccess();

    private final Map<RegistryKey<?>, Registry<?>> registries = new HashMap<>();

    private RegistryAccess() {
        Map<NamespacedKey, Enchantment> enchantments = new HashMap<>();
        // Only these six enchantments exist here, whereas Paper's registry holds every enchantment
        // the game defines.
        for (String id : new String[] {"sharpness", "knockback", "protection", "efficiency", "power", "unbreaking"}) {
            enchantments.put(NamespacedKey.minecraft(id), new Enchantment(NamespacedKey.minecraft(id)));
        }
        registries.put(RegistryKey.ENCHANTMENT, new Registry<>(enchantments));
    }

    public static RegistryAccess registryAccess() { return INSTANCE; }

    @SuppressWarnings("unchecked")
    public <T> Registry<T> getRegistry(RegistryKey<T> key) { return (Registry<T>) registries.get(key); }
}
