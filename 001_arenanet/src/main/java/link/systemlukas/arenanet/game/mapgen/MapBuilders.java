package link.systemlukas.arenanet.game.mapgen;

import java.util.List;
import java.util.Optional;

public final class MapBuilders {

    /**
     * Each builder is a single instance shared by every caller, and List.of cannot be modified.
     */
    private static final List<MapBuilder> ALL = List.of(new CinderIsles(), new CrownIsles());

    private MapBuilders() {
    }

    /** Every build the generator knows, in the order listed. */
    public static List<MapBuilder> all() {
        return ALL;
    }

    /** The build registered under {@code name}, ignoring case. */
    public static Optional<MapBuilder> byName(String name) {
        // Returns the first match in list order. A null name matches nothing and gives empty.
        return ALL.stream().filter(b -> b.name().equalsIgnoreCase(name)).findFirst();
    }
}
