// Stand-in: the base of a plugin: its data folder, config.yml, bundled resources and commands.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.jar.JarFile;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

public abstract class JavaPlugin implements Plugin {
    private Server server;
    private PluginDescriptionFile description;
    private File jar;
    private File dataFolder;
    private Logger logger;
    private boolean enabled;
    private FileConfiguration config;

    /** Stand-in wiring: the loader hands the plugin what Paper gives it before onLoad. */
    public final void init(Server server, PluginDescriptionFile description, File jar, File dataFolder) {
        this.server = server;
        this.description = description;
        this.jar = jar;
        this.dataFolder = dataFolder;
        this.logger = Logger.getLogger(description.getName());
    }

    public void onLoad() {
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    /** Stand-in wiring: turns the plugin on or off, calling onEnable or onDisable. */
    public final void setEnabled(boolean on) {
        if (on == enabled) return;
        enabled = on;
        if (on) onEnable();
        else onDisable();
    }

    @Override
    public final boolean isEnabled() { return enabled; }

    @Override
    public final String getName() { return description.getName(); }

    @Override
    public final PluginDescriptionFile getPluginMeta() { return description; }

    @Override
    public final Logger getLogger() { return logger; }

    public final Server getServer() { return server; }

    public final File getDataFolder() { return dataFolder; }

    public PluginCommand getCommand(String name) {
        PluginCommand c = server.getPluginManager().command(name);
        return c != null && c.getPlugin() == this ? c : null;
    }

    /** A file bundled in the plugin jar, or null. */
    public InputStream getResource(String path) {
        try {
            JarFile j = new JarFile(jar);
            ZipEntry e = j.getEntry(path);
            if (e == null) {
                j.close();
                return null;
            }
            return new java.io.FilterInputStream(j.getInputStream(e)) {
                @Override
                public void close() throws IOException {
                    super.close();
                    j.close();
                }
            };
        } catch (IOException e) {
            return null;
        }
    }

    /** Copies a bundled file into the data folder; an existing copy stays unless replace is set. */
    public void saveResource(String path, boolean replace) {
        File out = new File(dataFolder, path);
        try (InputStream in = getResource(path)) {
            if (in == null) throw new IllegalArgumentException("The embedded resource '" + path + "' cannot be found in " + jar);
            // When the file already exists and replace is false, this returns silently, while
            // Bukkit logs a warning that the file could not be saved because it already exists.
            if (out.exists() && !replace) return;
            Files.createDirectories(out.getParentFile().toPath());
            Files.copy(in, out.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            // A failed copy throws UncheckedIOException here, while Bukkit catches the IOException
            // and logs it at SEVERE.
            throw new UncheckedIOException(e);
        }
    }

    public void saveDefaultConfig() {
        if (!new File(dataFolder, "config.yml").exists()) saveResource("config.yml", false);
    }

    public FileConfiguration getConfig() {
        if (config == null) reloadConfig();
        return config;
    }

    /** Reads config.yml from the data folder over the bundled copy as defaults. */
    public void reloadConfig() {
        YamlConfiguration c = YamlConfiguration.loadConfiguration(new File(dataFolder, "config.yml"));
        try (InputStream in = getResource("config.yml")) {
            if (in != null) c.setDefaults(YamlConfiguration.loadConfiguration(
                    new java.io.InputStreamReader(in, java.nio.charset.StandardCharsets.UTF_8)));
        } catch (IOException e) {
            logger.warning("Cannot read the bundled config.yml: " + e.getMessage());
        }
        config = c;
    }
}
