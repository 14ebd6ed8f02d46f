package link.systemlukas.arenanet.game.command;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import link.systemlukas.arenanet.game.map.MapDraft;

/**
 * The map-authoring workspace: holds the in-progress drafts by map name. Each map is authored in a
 * scratch world named {@code build-<map>}; {@link #mapOf} resolves which map a world belongs to.
 */
public final class MapWorkspace {

    public static final String WORLD_PREFIX = "build-";

    /**
     * This is a plain HashMap. Drafts live only in memory until a save writes them out.
     */
    private final Map<String, MapDraft> drafts = new HashMap<>();

    public void put(String name, MapDraft draft) {
        drafts.put(name, draft);
    }

    public Optional<MapDraft> get(String name) {
        return Optional.ofNullable(drafts.get(name));
    }

    /** The scratch world a map is being authored in. */
    public static String worldName(String map) {
        return WORLD_PREFIX + map;
    }

    /** The map a build world belongs to, or empty when it is not a build world. */
    public static Optional<String> mapOf(String worldName) {
        // This is the inverse of worldName, so "build-arena" maps to "arena". A bare "build-"
        // yields an empty map name, not empty.
        return worldName.startsWith(WORLD_PREFIX)
                ? Optional.of(worldName.substring(WORLD_PREFIX.length())) : Optional.empty();
    }

    public static boolean validName(String name) {
        // Names must be 2 to 32 characters of lowercase letters, digits and hyphens, not starting
        // with a hyphen. "a" and "Arena" fail, while "arena-1" passes.
        return name != null && name.matches("[a-z0-9][a-z0-9-]{1,31}");
    }
}
