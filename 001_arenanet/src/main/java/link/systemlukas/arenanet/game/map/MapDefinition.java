/*
 * Holds one arena map's settings as an immutable record and converts between it and a plain nested
 * map of strings, numbers, lists and maps. parse walks the whole input and appends a message for
 * each problem instead of stopping at the first. It builds a definition only when that error list
 * ends up empty; otherwise Parsed carries a null map. toMap emits the same keys and position lists
 * that parse reads, so its output can be fed back through parse.
 */
package link.systemlukas.arenanet.game.map;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import link.systemlukas.arenanet.game.model.TeamColor;
import link.systemlukas.arenanet.protocol.GameMode;

/**
 * A parsed, validated map definition.
 *
 * @param modes           the modes this map can host
 * @param teams           one entry per team, in color order; holds as many teams as the largest supported mode needs
 * @param relicGenerators shared generators (the relic)
 * @param minBuildY       lowest block row a match may change
 * @param maxBuildY       highest block row a match may change
 * @param voidY           players falling below this die
 */
public record MapDefinition(
        String name,
        String displayName,
        String author,
        List<String> modes,
        List<TeamSpec> teams,
        List<Pos> relicGenerators,
        Pos zoneCenter,
        double zoneRadius,
        Pos spectator,
        int timeOfDay,
        int minBuildY,
        int maxBuildY,
        int voidY
) {

    /** Everything a map gives to one team. */
    public record TeamSpec(TeamColor color, List<Pos> spawns, Pos core, List<Pos> generators, List<Pos> terminals) {
        /**
         * List.copyOf stores unmodifiable copies and throws NullPointerException on a null list or
         * null element, so a TeamSpec cannot be changed through the caller's lists.
         */
        public TeamSpec {
            spawns = List.copyOf(spawns);
            generators = List.copyOf(generators);
            terminals = List.copyOf(terminals);
        }
    }

    /** Result of parsing: the definition, or the reasons it could not be trusted. */
    public record Parsed(MapDefinition map, List<String> errors) {
        /**
         * A map is present only when parse recorded no errors, and errors is then empty.
         */
        public boolean ok() {
            return map != null;
        }
    }

    /**
     * Same unmodifiable copies as TeamSpec, so later changes to the lists passed in do not reach
     * the record.
     */
    public MapDefinition {
        modes = List.copyOf(modes);
        teams = List.copyOf(teams);
        relicGenerators = List.copyOf(relicGenerators);
    }

    /** Whether this map can host the given mode. */
    public boolean supports(GameMode mode) {
        // Listing the mode is not enough on its own; e.g. a mode whose teams() is 4 on a two-team
        // map returns false.
        return modes.contains(mode.id()) && teams.size() >= mode.teams();
    }

    /** The team with the given color index, if the map has one. */
    public Optional<TeamSpec> team(int index) {
        // Matches the color's index rather than the list position; empty when no team has that
        // index.
        return teams.stream().filter(t -> t.color().index() == index).findFirst();
    }

    /**
     * Validates plain map data. All problems are collected so the builder can fix them in one pass.
     */
    public static Parsed parse(Map<String, Object> root) {
        // Every check below appends here and carries on, so one call reports every problem at
        // once.
        List<String> errors = new ArrayList<>();

        String name = str(root, "name", errors, true);
        // A missing display name falls back to the validated name, and a missing author defaults
        // to ArenaNet.
        String display = root.get("display-name") == null ? name : String.valueOf(root.get("display-name"));
        String author = root.get("author") == null ? "ArenaNet" : String.valueOf(root.get("author"));

        List<String> modes = new ArrayList<>();
        Object rawModes = root.get("modes");
        // A non-list value is skipped here and then caught by the empty check below. Each entry is
        // checked with GameMode.find and stored lowercased; duplicates are kept as given.
        if (rawModes instanceof List<?> l) {
            for (Object o : l) {
                if (GameMode.find(String.valueOf(o)).isEmpty()) {
                    errors.add("modes: unknown mode '" + o + "'");
                } else {
                    modes.add(String.valueOf(o).toLowerCase());
                }
            }
        }
        if (modes.isEmpty()) {
            errors.add("modes: list at least one of duo, squad, clash");
        }

        List<TeamSpec> teams = new ArrayList<>();
        Object rawTeams = root.get("teams");
        // Keys are color ids; an unknown key is reported and skipped. A team that fails parseTeam
        // is left out of the list, so it also counts as missing in the checks that follow.
        if (rawTeams instanceof Map<?, ?> tm) {
            for (Map.Entry<?, ?> e : tm.entrySet()) {
                Optional<TeamColor> color = TeamColor.byId(String.valueOf(e.getKey()));
                if (color.isEmpty()) {
                    errors.add("teams." + e.getKey() + ": unknown team (use ember, tide, moss, sun)");
                    continue;
                }
                parseTeam(color.get(), e.getValue(), errors).ifPresent(teams::add);
            }
        } else {
            errors.add("teams: section missing");
        }
        // Sorting makes the consecutive check a position comparison: with teams of index 0 and 2,
        // position 1 holds index 2, so the error names the color of index 1. The break reports
        // only the first gap.
        teams.sort((a, b) -> Integer.compare(a.color().index(), b.color().index()));
        for (int i = 0; i < teams.size(); i++) {
            if (teams.get(i).color().index() != i) {
                errors.add("teams must be consecutive starting with ember (missing "
                        + TeamColor.byIndex(i).orElseThrow().id() + ")");
                break;
            }
        }
        if (teams.size() < 2) {
            errors.add("teams: at least two teams are required");
        }
        // Each listed mode must fit the team count; e.g. a mode whose teams() is 3 with two valid
        // teams adds one error naming both numbers.
        for (GameMode m : GameMode.ALL) {
            if (modes.contains(m.id()) && teams.size() < m.teams()) {
                errors.add("modes: " + m.id() + " needs " + m.teams()
                        + " teams but the map has " + teams.size());
            }
        }

        // Relic generators are optional: an absent key gives an empty list and no error.
        List<Pos> relic = positions(root.get("relic-generators"), "relic-generators", errors);

        Pos center = pos(root.get("zone-center"), "zone-center", errors);
        // A missing or non-numeric radius becomes 0 and so fails the minimum of 10, which is how
        // the field is made required.
        double radius = root.get("zone-radius") instanceof Number n ? n.doubleValue() : 0;
        if (radius < 10) {
            errors.add("zone-radius: required, at least 10");
        }
        Pos spectator = pos(root.get("spectator"), "spectator", errors);

        // A missing or non-numeric value takes the default. Only the order of the build limits is
        // checked; voidY is accepted as is.
        int time = root.get("time") instanceof Number n ? n.intValue() : 6000;
        int minY = root.get("build-min-y") instanceof Number n ? n.intValue() : 0;
        int maxY = root.get("build-max-y") instanceof Number n ? n.intValue() : 200;
        int voidY = root.get("void-y") instanceof Number n ? n.intValue() : -20;
        if (minY >= maxY) {
            errors.add("build-min-y must be below build-max-y");
        }

        if (!errors.isEmpty()) {
            return new Parsed(null, errors);
        }
        return new Parsed(new MapDefinition(name, display, author, modes, teams, relic,
                center, radius, spectator, time, minY, maxY, voidY), List.of());
    }

    private static Optional<TeamSpec> parseTeam(TeamColor color, Object raw, List<String> errors) {
        String p = "teams." + color.id();
        if (!(raw instanceof Map<?, ?> m)) {
            errors.add(p + " must be a section");
            return Optional.empty();
        }
        @SuppressWarnings("unchecked")
        Map<String, Object> t = (Map<String, Object>) m;
        // Comparing the error count before and after isolates this team's problems from those
        // already collected.
        int before = errors.size();
        List<Pos> spawns = positions(t.get("spawns"), p + ".spawns", errors);
        if (spawns.isEmpty()) {
            errors.add(p + ".spawns: at least one spawn is required");
        }
        Pos core = pos(t.get("core"), p + ".core", errors);
        List<Pos> gens = positions(t.get("generators"), p + ".generators", errors);
        if (gens.isEmpty()) {
            errors.add(p + ".generators: at least one generator is required");
        }
        List<Pos> terminals = positions(t.get("terminals"), p + ".terminals", errors);
        if (terminals.isEmpty()) {
            errors.add(p + ".terminals: at least one shop terminal is required");
        }
        if (errors.size() > before) {
            return Optional.empty();
        }
        return Optional.of(new TeamSpec(color, spawns, core, gens, terminals));
    }

    /**
     * An absent key yields an empty list with no error, leaving emptiness checks to the caller.
     * Bad entries are reported one by one while valid ones are kept.
     */
    private static List<Pos> positions(Object raw, String path, List<String> errors) {
        List<Pos> out = new ArrayList<>();
        if (raw == null) {
            return out;
        }
        if (!(raw instanceof List<?> l)) {
            errors.add(path + " must be a list of positions");
            return out;
        }
        for (Object o : l) {
            try {
                out.add(Pos.parse(o));
            } catch (IllegalArgumentException e) {
                errors.add(path + ": " + e.getMessage());
            }
        }
        return out;
    }

    /**
     * Unlike positions, an absent value is an error here; null is returned after recording it.
     */
    private static Pos pos(Object raw, String path, List<String> errors) {
        if (raw == null) {
            errors.add(path + ": required");
            return null;
        }
        try {
            return Pos.parse(raw);
        } catch (IllegalArgumentException e) {
            errors.add(path + ": " + e.getMessage());
            return null;
        }
    }

    /**
     * Null, empty or whitespace-only values count as missing; present values are trimmed.
     */
    private static String str(Map<String, Object> m, String key, List<String> errors, boolean required) {
        Object o = m.get(key);
        if (o == null || String.valueOf(o).isBlank()) {
            if (required) {
                errors.add(key + ": required");
            }
            return null;
        }
        return String.valueOf(o).trim();
    }

    /** Plain data structure in the form {@link #parse} accepts. */
    public Map<String, Object> toMap() {
        // Positions become five-element lists through Pos.toList, and teams become a map keyed by
        // color id in list order. zoneCenter, spectator and every core are dereferenced; parse
        // requires all of them.
        Map<String, Object> root = new LinkedHashMap<>();
        root.put("name", name);
        root.put("display-name", displayName);
        root.put("author", author);
        root.put("modes", modes);
        root.put("time", timeOfDay);
        root.put("void-y", voidY);
        root.put("build-min-y", minBuildY);
        root.put("build-max-y", maxBuildY);
        root.put("zone-center", zoneCenter.toList());
        root.put("zone-radius", zoneRadius);
        root.put("spectator", spectator.toList());
        root.put("relic-generators", relicGenerators.stream().map(Pos::toList).toList());
        Map<String, Object> ts = new LinkedHashMap<>();
        for (TeamSpec t : teams) {
            Map<String, Object> tm = new LinkedHashMap<>();
            tm.put("spawns", t.spawns().stream().map(Pos::toList).toList());
            tm.put("core", t.core().toList());
            tm.put("generators", t.generators().stream().map(Pos::toList).toList());
            tm.put("terminals", t.terminals().stream().map(Pos::toList).toList());
            ts.put(t.color().id(), tm);
        }
        root.put("teams", ts);
        return root;
    }
}
