/*
 * Maps each of the four TeamColor values to its block materials, leather armour colour, chat
 * colour and boss-bar colour. The switch expressions have no default, so they must cover every
 * TeamColor constant or they will not compile.
 */
package link.systemlukas.arenanet.game.match;

import link.systemlukas.arenanet.game.model.TeamColor;

import net.kyori.adventure.bossbar.BossBar;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Color;
import org.bukkit.Material;

/** Material and chat styles for the four team colours. */
public final class TeamStyle {

  /**
   * Static helpers only; no instances.
   */
  private TeamStyle() {}

  /**
   * The block mappings all follow one rule: EMBER is orange, TIDE is light blue, MOSS is lime and
   * SUN is yellow.
   */
  public static Material wool(TeamColor c) {
    return switch (c) {
      case EMBER -> Material.ORANGE_WOOL;
      case TIDE -> Material.LIGHT_BLUE_WOOL;
      case MOSS -> Material.LIME_WOOL;
      case SUN -> Material.YELLOW_WOOL;
    };
  }

  public static Material glass(TeamColor c) {
    return switch (c) {
      case EMBER -> Material.ORANGE_STAINED_GLASS;
      case TIDE -> Material.LIGHT_BLUE_STAINED_GLASS;
      case MOSS -> Material.LIME_STAINED_GLASS;
      case SUN -> Material.YELLOW_STAINED_GLASS;
    };
  }

  public static Material terracotta(TeamColor c) {
    return switch (c) {
      case EMBER -> Material.ORANGE_TERRACOTTA;
      case TIDE -> Material.LIGHT_BLUE_TERRACOTTA;
      case MOSS -> Material.LIME_TERRACOTTA;
      case SUN -> Material.YELLOW_TERRACOTTA;
    };
  }

  public static Material concrete(TeamColor c) {
    return switch (c) {
      case EMBER -> Material.ORANGE_CONCRETE;
      case TIDE -> Material.LIGHT_BLUE_CONCRETE;
      case MOSS -> Material.LIME_CONCRETE;
      case SUN -> Material.YELLOW_CONCRETE;
    };
  }

  public static Material banner(TeamColor c) {
    return switch (c) {
      case EMBER -> Material.ORANGE_BANNER;
      case TIDE -> Material.LIGHT_BLUE_BANNER;
      case MOSS -> Material.LIME_BANNER;
      case SUN -> Material.YELLOW_BANNER;
    };
  }

  public static Color leather(TeamColor c) {
    // Unlike the fixed switches, the armour colour comes straight from the colour's own rgb value.
    return Color.fromRGB(c.rgb());
  }

  public static NamedTextColor named(TeamColor c) {
    // Chat colours do not follow the block names: EMBER maps to GOLD, TIDE to AQUA and MOSS to
    // GREEN.
    return switch (c) {
      case EMBER -> NamedTextColor.GOLD;
      case TIDE -> NamedTextColor.AQUA;
      case MOSS -> NamedTextColor.GREEN;
      case SUN -> NamedTextColor.YELLOW;
    };
  }

  public static BossBar.Color bossColor(TeamColor c) {
    // The boss-bar palette differs again: EMBER is RED and TIDE is BLUE.
    return switch (c) {
      case EMBER -> BossBar.Color.RED;
      case TIDE -> BossBar.Color.BLUE;
      case MOSS -> BossBar.Color.GREEN;
      case SUN -> BossBar.Color.YELLOW;
    };
  }
}
