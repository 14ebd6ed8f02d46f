/*
 * Reads config.yml and messages.yml from the plugin data folder and builds the config, the message
 * book and one error list with file-prefixed entries. A YAML failure in either file is recorded
 * and loading continues, so a broken file still yields usable settings. Message defaults come from
 * the messages.yml packed in the plugin jar, flattened and overlaid by the user's flattened file
 * through MessageBook.load. saveDefaults is meant to run first so both files exist on disk.
 */
package link.systemlukas.arenanet.lobby.config;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public final class SettingsLoader {

    private final JavaPlugin plugin;

    public record Loaded(LobbyConfig config, MessageBook messages, List<String> errors) {
    }

    public SettingsLoader(JavaPlugin plugin) {
        this.plugin = plugin;
    }

    public void saveDefaults() {
        plugin.saveDefaultConfig();
        // messages.yml is copied only when absent, so user edits are kept.
        if (!new File(plugin.getDataFolder(), "messages.yml").exists()) {
            plugin.saveResource("messages.yml", false);
        }
    }

    public Loaded load() {
        List<String> errors = new ArrayList<>();

        YamlConfiguration cfg = new YamlConfiguration();
        try {
            cfg.load(new File(plugin.getDataFolder(), "config.yml"));
        } catch (IOException | InvalidConfigurationException e) {
            errors.add("config.yml: " + firstLine(e.getMessage()));
        }
        // Parsing runs even after a load failure, so its fallbacks fill whatever cfg lacks.
        LobbyConfig.Parsed parsed = LobbyConfig.parse(cfg);
        errors.addAll(parsed.errors().stream().map(e -> "config.yml: " + e).toList());

        // The jar copy defines which message keys exist; user keys outside it are rejected by
        // MessageBook.load.
        Map<String, List<String>> defaults = YamlFlatten.flatten(bundled());
        YamlConfiguration custom = new YamlConfiguration();
        try {
            custom.load(new File(plugin.getDataFolder(), "messages.yml"));
        } catch (IOException | InvalidConfigurationException e) {
            errors.add("messages.yml: " + firstLine(e.getMessage()));
        }
        MessageBook.Loaded messages = MessageBook.load(defaults, YamlFlatten.flatten(custom));
        errors.addAll(messages.errors());

        return new Loaded(parsed.config(), messages.book(), errors);
    }

    /**
     * Fails with IllegalStateException when the jar has no messages.yml or it cannot be read; the
     * stream is closed either way.
     */
    public YamlConfiguration bundled() {
        try (InputStream in = plugin.getResource("messages.yml")) {
            if (in == null) {
                throw new IllegalStateException("messages.yml missing from the plugin jar");
            }
            return YamlConfiguration.loadConfiguration(new InputStreamReader(in, StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException("cannot read the bundled messages.yml", e);
        }
    }

    private static String firstLine(String s) {
        // A null exception message becomes unreadable.
        return s == null ? "unreadable" : s.lines().findFirst().orElse(s);
    }
}
