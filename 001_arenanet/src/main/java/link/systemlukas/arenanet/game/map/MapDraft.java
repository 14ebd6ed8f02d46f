/*
 * Collects map settings piece by piece in mutable fields, so a draft may be incomplete while it is
 * being built, and hands them to MapDefinition.parse for validation. Setters return this for
 * chaining, and per-team data lives in TeamDraft objects created on first use. toMap leaves out
 * unset single positions, so parse reports them as required. from turns a validated definition
 * back into a draft for editing.
 */
package link.systemlukas.arenanet.game.map;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import link.systemlukas.arenanet.game.model.TeamColor;

/**
 * Mutable map data the builder collects point by point. Converts to a {@link MapDefinition} for validation.
 */
public final class MapDraft {

    /**
     * Per-team accumulation; core stays null until set, and the lists only grow.
     */
    private static final class TeamDraft {
        final List<Pos> spawns = new ArrayList<>();
        Pos core;
        final List<Pos> generators = new ArrayList<>();
        final List<Pos> terminals = new ArrayList<>();
    }

    private final String name;
    private String displayName;
    private String author = "ArenaNet";
    /**
     * Time and build limits match parse's own defaults. zoneRadius starts at 0, which parse
     * rejects until zone or zoneRadius sets at least 10.
     */
    private List<String> modes = List.of("duo", "squad");
    private int time = 6000;
    private int minBuildY = 0;
    private int maxBuildY = 200;
    private int voidY = -20;
    private Pos zoneCenter;
    private double zoneRadius;
    private Pos spectator;
    private final List<Pos> relic = new ArrayList<>();
    private final Map<TeamColor, TeamDraft> teams = new EnumMap<>(TeamColor.class);

    public MapDraft(String name) {
        this.name = name;
        this.displayName = name;
    }

    /** Starts a draft from an existing map. */
    public static MapDraft from(MapDefinition def) {
        // Positions are added into fresh lists, so later add calls never touch the definition,
        // whose lists are unmodifiable anyway.
        MapDraft d = new MapDraft(def.name());
        d.displayName = def.displayName();
        d.author = def.author();
        d.modes = def.modes();
        d.time = def.timeOfDay();
        d.minBuildY = def.minBuildY();
        d.maxBuildY = def.maxBuildY();
        d.voidY = def.voidY();
        d.zoneCenter = def.zoneCenter();
        d.zoneRadius = def.zoneRadius();
        d.spectator = def.spectator();
        d.relic.addAll(def.relicGenerators());
        for (MapDefinition.TeamSpec t : def.teams()) {
            TeamDraft td = d.team(t.color());
            td.spawns.addAll(t.spawns());
            td.core = t.core();
            td.generators.addAll(t.generators());
            td.terminals.addAll(t.terminals());
        }
        return d;
    }

    private TeamDraft team(TeamColor c) {
        // Creates the entry on first touch. Any setter for a color therefore makes that team
        // appear in summary and toMap even when nothing else is placed, and parse then reports the
        // parts it lacks.
        return teams.computeIfAbsent(c, k -> new TeamDraft());
    }

    public String name() {
        return name;
    }

    public MapDraft display(String displayName, String author) {
        this.displayName = displayName;
        this.author = author;
        return this;
    }

    public MapDraft modes(String... ids) {
        // Ids are not checked here; parse reports unknown ones. List.of throws on a null id.
        this.modes = List.of(ids);
        return this;
    }

    public MapDraft timeOfDay(int ticks) {
        this.time = ticks;
        return this;
    }

    public MapDraft buildLimits(int minY, int maxY, int voidY) {
        this.minBuildY = minY;
        this.maxBuildY = maxY;
        this.voidY = voidY;
        return this;
    }

    public MapDraft zone(Pos center, double radius) {
        this.zoneCenter = center;
        this.zoneRadius = radius;
        return this;
    }

    public MapDraft zoneRadius(double radius) {
        this.zoneRadius = radius;
        return this;
    }

    public MapDraft spectator(Pos pos) {
        this.spectator = pos;
        return this;
    }

    public MapDraft addSpawn(TeamColor c, Pos p) {
        team(c).spawns.add(p);
        return this;
    }

    public MapDraft core(TeamColor c, Pos p) {
        team(c).core = p;
        return this;
    }

    public MapDraft addGenerator(TeamColor c, Pos p) {
        team(c).generators.add(p);
        return this;
    }

    public MapDraft addTerminal(TeamColor c, Pos p) {
        team(c).terminals.add(p);
        return this;
    }

    public MapDraft addRelic(Pos p) {
        relic.add(p);
        return this;
    }

    /** One line per team with how much is placed so far, then a line for the shared parts. */
    public String summary() {
        StringBuilder sb = new StringBuilder();
        // EnumMap iterates in the enum's declaration order and holds only the teams touched so
        // far.
        for (Map.Entry<TeamColor, TeamDraft> e : teams.entrySet()) {
            TeamDraft t = e.getValue();
            sb.append(e.getKey().id())
                    .append(": spawns=").append(t.spawns.size())
                    .append(" core=").append(t.core != null)
                    .append(" generators=").append(t.generators.size())
                    .append(" terminals=").append(t.terminals.size())
                    .append('\n');
        }
        sb.append("relic generators=").append(relic.size())
                .append(" zone=").append(zoneCenter != null)
                .append(" spectator=").append(spectator != null);
        return sb.toString();
    }

    /** Validates the draft through {@link MapDefinition#parse}. */
    public MapDefinition.Parsed toDefinition() {
        // Drafts and loaded files share one set of validation rules, and an incomplete draft comes
        // back as a Parsed listing its errors.
        return MapDefinition.parse(toMap());
    }

    public Map<String, Object> toMap() {
        Map<String, Object> root = new LinkedHashMap<>();
        root.put("name", name);
        root.put("display-name", displayName);
        root.put("author", author);
        root.put("modes", modes);
        root.put("time", time);
        root.put("void-y", voidY);
        root.put("build-min-y", minBuildY);
        root.put("build-max-y", maxBuildY);
        // Unset positions are omitted rather than written as null, which makes parse report them
        // as required.
        if (zoneCenter != null) {
            root.put("zone-center", zoneCenter.toList());
        }
        root.put("zone-radius", zoneRadius);
        if (spectator != null) {
            root.put("spectator", spectator.toList());
        }
        root.put("relic-generators", relic.stream().map(Pos::toList).toList());
        Map<String, Object> ts = new LinkedHashMap<>();
        // Walking TeamColor.values() writes teams in enum order and skips colors never touched.
        for (TeamColor c : TeamColor.values()) {
            TeamDraft t = teams.get(c);
            if (t == null) {
                continue;
            }
            Map<String, Object> tm = new LinkedHashMap<>();
            tm.put("spawns", t.spawns.stream().map(Pos::toList).toList());
            if (t.core != null) {
                tm.put("core", t.core.toList());
            }
            tm.put("generators", t.generators.stream().map(Pos::toList).toList());
            tm.put("terminals", t.terminals.stream().map(Pos::toList).toList());
            ts.put(c.id(), tm);
        }
        root.put("teams", ts);
        return root;
    }
}
