package link.systemlukas.arenanet.game.zone;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The zone's timeline in match milliseconds: it holds its start radius until startMs, then each
 * phase shrinks it to the phase radius over shrinkMs and holds there for holdMs. Cores outside
 * take baseDamage per second in the first phase and damageStep more in each later one.
 */
public final class ZoneSchedule {

    public record Phase(long shrinkMs, long holdMs, double radius) {
    }

    /** One stretch of the timeline: a shrink from one radius to another, or a hold. */
    public record Segment(int phase, boolean shrinking, long fromMs, long toMs, double fromRadius, double toRadius) {
    }

    /** The zone at one moment; phase is -1 before the zone starts. */
    public record State(int phase, double radius, boolean shrinking, double coreDamagePerSecond) {
    }

    private final long startMs;
    private final double startRadius;
    private final double baseDamage;
    private final double damageStep;
    private final List<Segment> segments;

    public ZoneSchedule(long startMs, double startRadius, List<Phase> phases, double baseDamage, double damageStep) {
        this.startMs = startMs;
        this.startRadius = startRadius;
        this.baseDamage = baseDamage;
        this.damageStep = damageStep;
        List<Segment> out = new ArrayList<>();
        long t = startMs;
        double r = startRadius;
        for (int i = 0; i < phases.size(); i++) {
            Phase p = phases.get(i);
            out.add(new Segment(i, true, t, t + p.shrinkMs(), r, p.radius()));
            t += p.shrinkMs();
            out.add(new Segment(i, false, t, t + p.holdMs(), p.radius(), p.radius()));
            t += p.holdMs();
            r = p.radius();
        }
        this.segments = Collections.unmodifiableList(out);
    }

    public long startMs() {
        return startMs;
    }

    /**
     * The segment running at t, the same instance for the whole segment; the last hold lasts
     * for ever. Null before the start.
     */
    public Segment segmentAt(long t) {
        if (t < startMs || segments.isEmpty()) return null;
        for (Segment s : segments) {
            if (t < s.toMs()) return s;
        }
        return segments.get(segments.size() - 1);
    }

    public State at(long t) {
        Segment s = segmentAt(t);
        if (s == null) return new State(-1, startRadius, false, 0);
        double radius = s.toRadius();
        boolean shrinking = s.shrinking() && t < s.toMs();
        if (shrinking && s.toMs() > s.fromMs()) {
            double f = (t - s.fromMs()) / (double) (s.toMs() - s.fromMs());
            radius = s.fromRadius() + (s.toRadius() - s.fromRadius()) * f;
        }
        return new State(s.phase(), radius, shrinking, baseDamage + damageStep * s.phase());
    }

    /** Whether a point dx, dz from the centre lies outside the square of half edge radius. */
    public static boolean outside(double dx, double dz, double radius) {
        return Math.abs(dx) > radius || Math.abs(dz) > radius;
    }
}
