/*
 * Stores a world coordinate with optional yaw and pitch and converts it to and from the list form
 * used in map data. parse signals bad input with IllegalArgumentException, whose message
 * MapDefinition copies into its error list.
 */
package link.systemlukas.arenanet.game.map;

import java.util.ArrayList;
import java.util.List;

/**
 * A point in a world, optionally with a facing direction, serialized as {@code [x, y, z]} or
 * {@code [x, y, z, yaw, pitch]} in the map file.
 */
public record Pos(double x, double y, double z, float yaw, float pitch) {

    public static Pos of(double x, double y, double z) {
        return new Pos(x, y, z, 0, 0);
    }

    public static Pos parse(Object raw) {
        // Only lists of exactly 3 or 5 numbers are accepted. A 3-element list gets yaw and pitch
        // 0, and any non-number entry rejects the whole position.
        if (raw instanceof List<?> l && (l.size() == 3 || l.size() == 5)) {
            double[] v = new double[l.size()];
            for (int i = 0; i < v.length; i++) {
                if (!(l.get(i) instanceof Number n)) {
                    throw new IllegalArgumentException("position values must be numbers");
                }
                v[i] = n.doubleValue();
            }
            return new Pos(v[0], v[1], v[2], l.size() == 5 ? (float) v[3] : 0, l.size() == 5 ? (float) v[4] : 0);
        }
        throw new IllegalArgumentException("a position is a list [x, y, z] or [x, y, z, yaw, pitch]");
    }

    public List<Object> toList() {
        // Always emits five values, widening yaw and pitch to double, so parse reads the result
        // back in the five-element form.
        List<Object> out = new ArrayList<>(5);
        out.add(x);
        out.add(y);
        out.add(z);
        out.add((double) yaw);
        out.add((double) pitch);
        return out;
    }

    /**
     * Math.floor gives the block that contains the coordinate, e.g. -0.5 gives block -1.
     */
    public int blockX() {
        return (int) Math.floor(x);
    }

    public int blockY() {
        return (int) Math.floor(y);
    }

    public int blockZ() {
        return (int) Math.floor(z);
    }
}
