/*
 * Renders a definition as YAML text by building the string directly, so key order, inline position
 * lists and explanatory comments stay fixed. Block positions are floored to three whole numbers,
 * while spawns and the spectator keep all five numbers including facing. Every key written is one
 * that MapDefinition.parse reads.
 */
package link.systemlukas.arenanet.game.map;

import java.util.List;
import java.util.Locale;

/**
 * Writes a {@link MapDefinition} as hand-editable YAML text, one position per line, with ordered sections
 * and comments.
 */
public final class MapYaml {

    private MapYaml() {
    }

    public static String write(MapDefinition d) {
        StringBuilder sb = new StringBuilder();
        sb.append("# Core Siege map definition, written by /cs map save (editable by hand).\n");
        sb.append("# Positions are [x, y, z] for blocks (core, generators, terminals, relic) and [x, y, z, yaw, pitch] for places to stand.\n\n");
        sb.append("name: ").append(d.name()).append('\n');
        sb.append("display-name: ").append(quote(d.displayName())).append('\n');
        sb.append("author: ").append(quote(d.author())).append('\n');
        sb.append("modes: [").append(String.join(", ", d.modes())).append("]\n");
        sb.append("time: ").append(d.timeOfDay()).append("            # time of day in ticks, fixed\n");
        sb.append("void-y: ").append(d.voidY()).append("            # players below this die\n");
        sb.append("build-min-y: ").append(d.minBuildY()).append('\n');
        sb.append("build-max-y: ").append(d.maxBuildY()).append('\n');
        sb.append("zone-center: ").append(block(d.zoneCenter())).append('\n');
        sb.append("zone-radius: ").append(num(d.zoneRadius())).append("   # half edge length of the square zone at the start\n");
        sb.append("spectator: ").append(stand(d.spectator())).append('\n');
        sb.append("relic-generators:").append(list(d.relicGenerators(), false));
        sb.append("\nteams:\n");
        for (MapDefinition.TeamSpec t : d.teams()) {
            sb.append("  ").append(t.color().id()).append(":\n");
            sb.append("    spawns:").append(list(t.spawns(), true));
            sb.append("    core: ").append(block(t.core())).append('\n');
            sb.append("    generators:").append(list(t.generators(), false));
            sb.append("    terminals:").append(list(t.terminals(), false));
        }
        return sb.toString();
    }

    /**
     * An empty list is written inline as [] so the key still has a value. Otherwise each item goes
     * on its own line, with the same deeper indent for both top-level and team lists; YAML accepts
     * that under either parent.
     */
    private static String list(List<Pos> positions, boolean stand) {
        if (positions.isEmpty()) {
            return " []\n";
        }
        StringBuilder sb = new StringBuilder("\n");
        for (Pos p : positions) {
            sb.append("      - ").append(stand ? stand(p) : block(p)).append('\n');
        }
        return sb.toString();
    }

    /**
     * Floors rather than truncates, so -0.5 becomes -1; yaw and pitch are dropped.
     */
    private static String block(Pos p) {
        return "[" + (int) Math.floor(p.x()) + ", " + (int) Math.floor(p.y()) + ", " + (int) Math.floor(p.z()) + "]";
    }

    private static String stand(Pos p) {
        return "[" + num(p.x()) + ", " + num(p.y()) + ", " + num(p.z()) + ", " + num(p.yaw()) + ", " + num(p.pitch()) + "]";
    }

    private static String num(double v) {
        // Whole values print without decimals, e.g. -90.0 as -90, and others with two decimals.
        // Locale.ROOT keeps the decimal separator a dot whatever the default locale.
        return v == Math.rint(v) ? Long.toString((long) v) : String.format(Locale.ROOT, "%.2f", v);
    }

    private static String quote(String s) {
        // Backslashes are escaped first, so the ones added before quotes are not doubled again.
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
