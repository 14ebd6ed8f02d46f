// Stand-in: the particles ArenaNet shows (the stand-in draws none).
package org.bukkit;

public enum Particle {
    BLOCK, CLOUD, DUST, END_ROD, EXPLOSION, HAPPY_VILLAGER, HEART, POOF, SMOKE;

    /** The colour and size of a DUST particle. */
    public record DustOptions(Color getColor, float getSize) {
    }
}
