package link.systemlukas.arenanet.game.rules;

/** Per-team inputs to the win evaluation and placement. */
public record TeamState(
        /** Team index. */
        int team,
        /** Whether the core still stands. */
        boolean coreAlive,
        /** Core HP left; meaningful when {@code coreAlive} is true. */
        double coreHp,
        /** Match time the core fell; meaningful when fallen. */
        long coreFallenAtMs,
        /** True when the core fell to the safe zone. */
        boolean zoneKill,
        /**
         * True when the team is gone: it ranks below every present team,
         * and a single present team ends the match by forfeit.
         */
        boolean absent) {
}
