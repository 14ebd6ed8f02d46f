package link.systemlukas.arenanet.lobby.gui;

import net.kyori.adventure.key.Key;
import net.kyori.adventure.sound.Sound;

import org.bukkit.entity.Player;

/**
 * Sound cues for the lobby UI — interaction, affirmation, denial, and a tick.
 * All on {@link Sound.Source#MASTER}. Static helpers; menus call these directly.
 */
public final class Ui {
  private Ui() {}

  /** Neutral interaction click. */
  public static void click(Player p) {
    // Volume 0.6 at pitch 1.2 gives a quieter, slightly higher click than the default.
    p.playSound(Sound.sound(Key.key("minecraft:ui.button.click"), Sound.Source.MASTER, 0.6f, 1.2f));
  }

  /** Affirmative — joined, equipped. */
  public static void success(Player p) {
    p.playSound(Sound.sound(Key.key("minecraft:entity.experience_orb.pickup"), Sound.Source.MASTER, 0.7f, 1.0f));
  }

  /** Denial — locked, unavailable, busy. */
  public static void deny(Player p) {
    p.playSound(Sound.sound(Key.key("minecraft:block.note_block.bass"), Sound.Source.MASTER, 0.6f, 0.6f));
  }

  /** A soft tick at the given pitch. */
  public static void tick(Player p, float pitch) {
    // The pitch is passed through unchanged, so the caller picks the tone.
    p.playSound(Sound.sound(Key.key("minecraft:block.note_block.hat"), Sound.Source.MASTER, 0.7f, pitch));
  }
}
