package link.systemlukas.arenanet.game.world;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.logging.Logger;
import java.util.stream.Stream;

import link.systemlukas.arenanet.game.map.MapDefinition;
import link.systemlukas.arenanet.protocol.GameMode;

import org.bukkit.configuration.file.YamlConfiguration;

/**
 * The in-memory copy of the maps directories: one validated {@link MapDefinition} per subfolder.
 * Loading is validating — a subfolder that fails never becomes a {@link Template}. Invalid maps are
 * logged and skipped.
 *
 * <p>Each subfolder is "arena.yml" + "world.zip".
 */
public final class MapStore {

    /** A loadable map: its definition plus where its data lives on disk. */
    public record Template(MapDefinition definition, Path directory) {
        public Path zip() {
            return directory.resolve("world.zip");
        }
    }

    private final Logger log;
    private final List<Path> roots;

    /** Insertion-ordered so listings follow the sorted directory order. */
    private final Map<String, Template> templates = new LinkedHashMap<>();
    /**
     * One counter shared by every mode and rotation list. floorMod keeps the index non-negative
     * even after the int wraps. For example, counter 5 with 3 usable maps picks index 2.
     */
    private int rotationIndex;

    public MapStore(final Logger log, final List<Path> roots) {
        this.log = log;
        this.roots = List.copyOf(roots);
        reload();
    }

    /** Rescans every directory. */
    public synchronized void reload() {
        // Cleared first, so maps removed from disk disappear. A root that fails to list
        // contributes no maps.
        templates.clear();
        for (Path root : roots) {
            if (!Files.isDirectory(root)) {
                continue;
            }
            try (Stream<Path> dirs = Files.list(root)) {
                // Sorted, so load order is deterministic. When two folders give the same map name,
                // the later one replaces the value but keeps the earlier position in the map.
                for (Path dir : (Iterable<Path>) dirs.filter(Files::isDirectory).sorted()::iterator) {
                    load(dir);
                }
            } catch (IOException e) {
                log.warning("Could not read maps directory " + root + ": " + e.getMessage());
            }
        }
    }

    private void load(final Path dir) {
        final File arena = dir.resolve("arena.yml").toFile();
        if (!arena.isFile()) {
            // Silently skipped, with no warning, unlike invalid maps.
            return; // not a map folder
        }
        final MapDefinition.Parsed parsed = MapDefinition.parse(
                YamlMaps.nested(YamlConfiguration.loadConfiguration(arena)));
        if (!parsed.ok()) {
            log.warning("Map '" + dir.getFileName() + "' is invalid: " + String.join("; ", parsed.errors()));
            return;
        }
        if (!Files.isRegularFile(dir.resolve("world.zip"))) {
            log.warning("Map '" + dir.getFileName() + "' has no world.zip, skipping it");
            return;
        }
        // Keyed by the name inside arena.yml, not by the folder name.
        templates.put(parsed.map().name(), new Template(parsed.map(), dir));
    }

    public synchronized List<Template> all() {
        // Returns a snapshot, so callers iterate without holding the lock.
        return List.copyOf(templates.values());
    }

    public synchronized Optional<Template> get(final String name) {
        return Optional.ofNullable(templates.get(name));
    }

    /**
     * The next map by rotation for a mode, skipping names that no longer exist and maps that do not
     * support the mode.
     */
    public synchronized Optional<Template> next(final List<String> rotation, final GameMode mode) {
        final List<Template> usable = new ArrayList<>();
        for (String name : rotation) {
            final Template t = templates.get(name);
            if (t != null && t.definition().supports(mode)) {
                usable.add(t);
            }
        }
        if (usable.isEmpty()) {
            return Optional.empty();
        }
        return Optional.of(usable.get(Math.floorMod(rotationIndex++, usable.size())));
    }
}
