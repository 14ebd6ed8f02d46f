package link.systemlukas.arenanet.game.match;

import java.util.function.LongSupplier;

import link.systemlukas.arenanet.game.config.GameSettings;
import link.systemlukas.arenanet.game.economy.ShopCatalog;
import link.systemlukas.arenanet.game.economy.UpgradeCatalog;
import link.systemlukas.arenanet.game.item.Items;
import link.systemlukas.arenanet.game.text.Msg;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * Shared dependencies of the match services: the plugin, the config, messages, the item factory,
 * the catalogs, the clock and the kill callback, bundled in one place.
 */
public record Deps(
        JavaPlugin plugin,
        GameSettings settings,
        Msg msg,
        Items items,
        ShopCatalog shop,
        UpgradeCatalog upgrades,
        LongSupplier clock,
        Runnable onKill) {}
