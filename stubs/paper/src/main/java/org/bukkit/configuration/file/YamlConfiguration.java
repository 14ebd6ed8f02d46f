// Stand-in: YAML files read with SnakeYAML. A file that cannot be read gives an
// empty configuration and a logged warning.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.logging.Logger;

import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

public class YamlConfiguration extends FileConfiguration {
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration c = new YamlConfiguration();
        if (!file.exists()) return c;
        try (Reader r = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            c.load(r);
        } catch (IOException | RuntimeException e) {
            // Logged as a warning here; Bukkit logs this failure at SEVERE.
            Logger.getLogger("Server").warning("Cannot load " + file + ": " + e.getMessage());
        }
        return c;
    }

    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration c = new YamlConfiguration();
        try {
            c.load(reader);
        } catch (RuntimeException e) {
            Logger.getLogger("Server").warning("Cannot load configuration: " + e.getMessage());
        }
        return c;
    }

    /** Reads a file into this configuration; a missing file throws IOException, bad YAML InvalidConfigurationException. */
    public void load(File file) throws IOException, org.bukkit.configuration.InvalidConfigurationException {
        try (Reader r = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            load(r);
        } catch (RuntimeException e) {
            throw new org.bukkit.configuration.InvalidConfigurationException(e.getMessage(), e);
        }
    }

    private void load(Reader reader) {
        Object doc = new Yaml(new SafeConstructor(new LoaderOptions())).load(reader);
        if (doc instanceof Map<?, ?> m) m.forEach((k, v) -> set(String.valueOf(k), v));
        else if (doc != null) throw new IllegalArgumentException("Top level is not a map");
    }
}
