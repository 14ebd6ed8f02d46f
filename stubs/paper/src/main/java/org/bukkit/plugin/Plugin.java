// Stand-in: a loaded plugin.
package org.bukkit.plugin;

import java.util.logging.Logger;

import io.papermc.paper.plugin.configuration.PluginMeta;

public interface Plugin {
    String getName();

    PluginMeta getPluginMeta();

    boolean isEnabled();

    Logger getLogger();
}
