package link.systemlukas.arenanet.game.rules;

/**
 * One team's core: an HP pool that players and the safe zone reduce.
 *
 * <p>The model does not know what an item or a potion is. It receives the
 * outcome as plain numbers:
 *
 * <ul>
 *   <li>{@link #hitByPlayer(double, double, long)} — a raw combat damage
 *       amount and a damage {@code reduction} fraction describing how much
 *       output was shaved off;</li>
 *   <li>{@link #hitByZone(double, long)} — a zone hit.</li>
 * </ul>
 *
 * <p>Instances are <em>not</em> thread-safe.
 */
public final class CoreModel {

    /** What pushed the core over: a player, or the safe zone. */
    public enum Cause {PLAYER, ZONE}

    /**
     * Result of one damage application.
     *
     * @param applied  HP actually removed (post-reduction, capped at
     *                 remaining)
     * @param hpAfter  HP left
     * @param destroyed true when this hit took the core to 0
     */
    public record Hit(double applied, double hpAfter, boolean destroyed) {
    }

    private final double maxHp;
    private double hp;

    // Fall record: -1 and null while the core stands.
    private long fallenAtMs = -1L;
    private Cause fallCause;

    public CoreModel(double maxHp) {
        if (maxHp <= 0) {
            throw new IllegalArgumentException("core hp must be positive");
        }
        this.maxHp = maxHp;
        this.hp = maxHp;
    }

    public double hp() {
        return hp;
    }

    public double maxHp() {
        return maxHp;
    }

    public boolean alive() {
        return hp > 0;
    }

    /** Match time the core fell, or -1 while it stands. */
    public long fallenAtMs() {
        return fallenAtMs;
    }

    /** What destroyed the core, or null while it stands. */
    public Cause fallCause() {
        return fallCause;
    }

    /**
     * A player attack against the core.
     *
     * @param rawDamage HP damage before reduction
     * @param reduction fraction of that damage removed, clamped to
     *                  [0, 0.95] so a core is never entirely immune
     * @param matchMs   match time of the hit
     */
    public Hit hitByPlayer(double rawDamage, double reduction, long matchMs) {
        // Negative damage counts as 0, and reduction is clamped to [0, 0.95]. For example, raw 20
        // with reduction 0.5 deals 10, and with reduction 1.2 it still deals 20 × 0.05 = 1.
        double dmg = Math.max(0.0, rawDamage) * (1.0 - Math.min(0.95, Math.max(0.0, reduction)));
        return apply(dmg, Cause.PLAYER, matchMs);
    }

    /** A safe-zone hit; bypasses all reductions. */
    public Hit hitByZone(double damage, long matchMs) {
        return apply(Math.max(0.0, damage), Cause.ZONE, matchMs);
    }

    /** Heals the core, capped at max. Returns the HP gained. */
    public double heal(double amount) {
        // A fallen core cannot be healed back to life, and a non-positive amount changes nothing.
        if (!alive() || amount <= 0) {
            return 0.0;
        }
        double before = hp;
        hp = Math.min(maxHp, hp + amount);
        return hp - before;
    }

    private Hit apply(double dmg, Cause cause, long matchMs) {
        // Hits on a fallen core change nothing and never report destroyed. This makes the fall
        // time and cause written once, by the single hit that took the core down.
        if (!alive() || dmg <= 0) {
            return new Hit(0.0, hp, false);
        }
        // Capped at the remaining HP, so applied never exceeds what the core had.
        double applied = Math.min(hp, dmg);
        hp -= applied;
        // The tolerance treats floating-point residue as destroyed. Snapping to exactly 0 makes
        // alive() false from here on.
        boolean destroyed = hp <= 1e-9;
        if (destroyed) {
            hp = 0.0;
            fallenAtMs = matchMs;
            fallCause = cause;
        }
        return new Hit(applied, hp, destroyed);
    }
}
