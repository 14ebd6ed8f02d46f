package link.systemlukas.arenanet.game.text;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;

/**
 * Sound cues for match events. Centralized so every sound decision lives in one place and stays
 * consistent across features.
 */
public final class Cues {

    private Cues() {
    }

    /**
     * Plays at the player's own location through the player, so only that player hears it. Cues
     * heard by everyone nearby go through World.playSound instead.
     */
    private static void to(Player p, String sound, float volume, float pitch) {
        p.playSound(p.getLocation(), sound, volume, pitch);
    }

    // --- menus -------------------------------------------------------------

    /** A menu selection. */
    public static void click(Player p) {
        to(p, "ui.button.click", 0.6f, 1.2f);
    }

    // --- lobby -------------------------------------------------------------

    /** Something succeeded. */
    public static void success(Player p) {
        to(p, "entity.experience_orb.pickup", 0.7f, 1.0f);
    }

    /** Something was refused. */
    public static void deny(Player p) {
        to(p, "block.note_block.bass", 0.6f, 0.6f);
    }

    /** Countdown beat; the final second gets a higher pitch. */
    public static void countdown(Player p, boolean lastSecond) {
        // Pitch 1.6 on the last beat against 1.0 on the others makes the final second stand out.
        to(p, "block.note_block.hat", 0.8f, lastSecond ? 1.6f : 1.0f);
    }

    /** Match start, played quietly. */
    public static void start(Player p) {
        to(p, "entity.ender_dragon.growl", 0.25f, 1.0f);
    }

    // --- gameplay ----------------------------------------------------------

    /** An alert for a single player. */
    public static void alert(Player p) {
        to(p, "block.note_block.bell", 0.8f, 0.7f);
    }

    /** A core hit, played in the world at the core with distance falloff. */
    public static void coreHit(World w, Location at) {
        // Played in the world at a location, so every player in range hears it with distance
        // falloff. A volume above 1.0, as in coreDestroyed, carries the sound farther.
        w.playSound(at, "entity.iron_golem.damage", 1.0f, 0.9f);
    }

    /** A core broke. */
    public static void coreDestroyed(World w, Location at) {
        w.playSound(at, "entity.wither.break_block", 1.4f, 0.8f);
    }

    /** End of match — the winner. */
    public static void victory(Player p) {
        to(p, "ui.toast.challenge_complete", 0.8f, 1.0f);
    }

    /** End of match for the losing team. */
    public static void defeat(Player p) {
        to(p, "entity.wither.death", 0.25f, 0.8f);
    }
}
