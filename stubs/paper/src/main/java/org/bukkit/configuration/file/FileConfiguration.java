// Stand-in: a configuration kept in a file, with a configuration of defaults behind it.
package org.bukkit.configuration.file;

import org.bukkit.configuration.ConfigurationSection;

public abstract class FileConfiguration extends ConfigurationSection {
    private ConfigurationSection defaults;

    public void setDefaults(ConfigurationSection d) { defaults = d; }

    @Override
    protected ConfigurationSection defaults() { return defaults; }
}
