package link.systemlukas.arenanet.game.economy;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * The catalog of every purchasable upgrade track.
 *
 * <p>Tolerant rather than strict: a malformed or structurally invalid track falls back
 * to its code-default, and the problems are collected into {@link #problems()}.
 */
public final class UpgradeCatalog {

    private final Map<UpgradeKind, UpgradeTrack> tracks;
    private final List<String> problems;

    private UpgradeCatalog(Map<UpgradeKind, UpgradeTrack> tracks, List<String> problems) {
        this.tracks = tracks;
        // The problems list is copied into an immutable list; the track map is kept as passed, and
        // parse always builds a fresh one.
        this.problems = List.copyOf(problems);
    }

    /** Every track keyed by kind; all four are always present. */
    public Map<UpgradeKind, UpgradeTrack> tracks() {
        return tracks;
    }

    /** Config problems found while parsing; empty means the section parsed cleanly. */
    public List<String> problems() {
        return problems;
    }

    /** Built-in defaults for all four tracks. */
    public static UpgradeCatalog defaults() {
        // An empty section has no keys, so every kind takes its default and no problems are
        // recorded.
        return parse(Map.of());
    }

    /**
     * Parses the {@code upgrades} section; each kind is optional and falls back to
     * its default when missing or invalid.
     */
    public static UpgradeCatalog parse(Map<String, Object> section) {
        List<String> problems = new ArrayList<>();
        Map<UpgradeKind, UpgradeTrack> out = new EnumMap<>(UpgradeKind.class);
        // Looping over every kind guarantees all four entries exist in the result; keys in the
        // section that match no kind are ignored without a problem.
        for (UpgradeKind kind : UpgradeKind.values()) {
            UpgradeTrack track = null;
            // Looked up by the lowercase id, for example "forge".
            Object raw = section.get(kind.id());
            if (raw instanceof Map<?, ?> map) {
                try {
                    track = parseTrack(kind, (Map<String, Object>) map);
                } catch (IllegalArgumentException e) {
                    problems.add("upgrades." + kind.id() + ": " + e.getMessage() + " (using defaults)");
                }
            } else if (raw != null) {
                // A present value that is not a section is reported; a missing key falls back to
                // the default silently.
                problems.add("upgrades." + kind.id() + " must be a section (using defaults)");
            }
            out.put(kind, track != null ? track : defaultTrack(kind));
        }
        return new UpgradeCatalog(out, problems);
    }

    /**
     * Parses one kind's track; the prices are parsed by
     * {@link ShopCatalog#parsePrice(Object)}.
     */
    private static UpgradeTrack parseTrack(UpgradeKind kind, Map<String, Object> m) {
        // The name falls back to the kind's default name, and a non-string value is turned into
        // text.
        String name = String.valueOf(m.getOrDefault("name", defaultTrack(kind).displayName()));
        if (!(m.get("levels") instanceof List<?> raw) || raw.isEmpty()) {
            throw new IllegalArgumentException("levels must be a non-empty list");
        }
        List<UpgradeTrack.Level> levels = new ArrayList<>();
        for (Object o : raw) {
            if (!(o instanceof Map<?, ?> lm)) {
                throw new IllegalArgumentException("each level must be a section with price and value");
            }
            Map<String, Object> level = (Map<String, Object>) lm;
            Price price = ShopCatalog.parsePrice(level.get("price"));
            // A missing or non-numeric value is not reported as a problem; it becomes 0.0.
            double value = level.get("value") instanceof Number n ? n.doubleValue() : 0.0;
            levels.add(new UpgradeTrack.Level(price, value));
        }
        return new UpgradeTrack(kind, name, levels);
    }

    /** The built-in default track for a kind — also the fallback for a bad config. */
    static UpgradeTrack defaultTrack(UpgradeKind kind) {
        // The switch has no default branch, so adding a kind without a case here fails to compile.
        return switch (kind) {
            case PLATING -> new UpgradeTrack(kind, "Core Plating", List.of(
                    new UpgradeTrack.Level(new Price(0, 8, 0), 0.15),
                    new UpgradeTrack.Level(new Price(0, 16, 1), 0.30),
                    new UpgradeTrack.Level(new Price(0, 24, 2), 0.45)));
            case FORGE -> new UpgradeTrack(kind, "Overclocked Forge", List.of(
                    new UpgradeTrack.Level(new Price(24, 0, 0), 1.4),
                    new UpgradeTrack.Level(new Price(48, 6, 0), 1.8),
                    new UpgradeTrack.Level(new Price(64, 12, 1), 2.4)));
            case HASTE -> new UpgradeTrack(kind, "Quick Hands", List.of(
                    new UpgradeTrack.Level(new Price(16, 0, 0), 0.0),
                    new UpgradeTrack.Level(new Price(32, 6, 0), 1.0)));
            case TRAP -> new UpgradeTrack(kind, "Blinding Trap", List.of(
                    new UpgradeTrack.Level(new Price(0, 6, 0), 1.0)));
        };
    }
}
