// Stand-in: what a plugin's plugin.yml says of it.
package io.papermc.paper.plugin.configuration;

public interface PluginMeta {
    String getVersion();
}
