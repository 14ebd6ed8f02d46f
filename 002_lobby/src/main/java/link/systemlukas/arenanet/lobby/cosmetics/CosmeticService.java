/*
 * Keeps one cosmetic id per category in each player's persistent data under its own key, and
 * checks the id on every read against the current config and the player's permissions. trail()
 * gets the player's new location and draws a small coloured dust puff there once the player has
 * moved far enough from the last puff; forget() drops that remembered position.
 */
package link.systemlukas.arenanet.lobby.cosmetics;

import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import link.systemlukas.arenanet.lobby.config.LobbyConfig;
import link.systemlukas.arenanet.lobby.config.Settings;

import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.entity.Player;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;

/**
 * Wardrobe selections, one per category, kept in the player's persistent data, and the trail drawn
 * behind a moving player. A selection counts only while the cosmetic exists and is unlocked.
 */
public final class CosmeticService {

    /** A trail puff at most every this many blocks walked. */
    private static final double TRAIL_STEP = 0.4;

    private final Settings settings;
    /**
     * One key per category, named cosmetic_ plus the category in lower case; Locale.ROOT keeps
     * that name the same on any server locale.
     */
    private final Map<LobbyConfig.Category, NamespacedKey> keys = new ConcurrentHashMap<>();
    /**
     * Where each player's last puff was drawn; written only when a trail is actually shown.
     */
    private final Map<UUID, Location> lastPuff = new ConcurrentHashMap<>();

    public CosmeticService(Plugin plugin, Settings settings) {
        this.settings = settings;
        for (LobbyConfig.Category c : LobbyConfig.Category.values()) {
            keys.put(c, new NamespacedKey(plugin, "cosmetic_" + c.name().toLowerCase(Locale.ROOT)));
        }
    }

    public boolean unlocked(Player p, LobbyConfig.Cosmetic cosmetic) {
        return cosmetic.free() || p.hasPermission(cosmetic.permission());
    }

    public Optional<LobbyConfig.Cosmetic> selected(Player p, LobbyConfig.Category category) {
        String id = p.getPersistentDataContainer().get(keys.get(category), PersistentDataType.STRING);
        LobbyConfig.Cosmetic c = id == null ? null : settings.config().cosmetics().byId().get(id);
        // An id that is gone from the config, belongs to another category or is no longer unlocked
        // reads as empty, but it stays stored.
        return c != null && c.category() == category && unlocked(p, c) ? Optional.of(c) : Optional.empty();
    }

    public void select(Player p, LobbyConfig.Cosmetic cosmetic) {
        // No unlock check here; selected() applies it on every read.
        p.getPersistentDataContainer().set(keys.get(cosmetic.category()), PersistentDataType.STRING, cosmetic.id());
    }

    public void clear(Player p, LobbyConfig.Category category) {
        p.getPersistentDataContainer().remove(keys.get(category));
    }

    /** Draws the selected trail behind a player who moved to {@code to}. */
    public void trail(Player p, Location to) {
        if (!settings.config().cosmetics().enabled()) return;
        Location last = lastPuff.get(p.getUniqueId());
        // Compares squared distances, so 0.4 blocks becomes 0.16; a last puff in another world
        // never holds back a new one.
        if (last != null && last.getWorld() == to.getWorld() && last.distanceSquared(to) < TRAIL_STEP * TRAIL_STEP) return;
        selected(p, LobbyConfig.Category.TRAIL).ifPresent(c -> {
            lastPuff.put(p.getUniqueId(), to.clone());
            // The colour is masked to its low 24 bits because fromRGB accepts only values up to
            // 0xFFFFFF.
            to.getWorld().spawnParticle(Particle.DUST, to.clone().add(0, 0.15, 0), 3, 0.15, 0.05, 0.15, 0,
                    new Particle.DustOptions(Color.fromRGB(c.color() & 0xFFFFFF), 1.0f));
        });
    }

    public void forget(Player p) {
        lastPuff.remove(p.getUniqueId());
    }
}
