/*
 * Shows up to seven configured trails and seven kill effects, each drawn as locked, equipped or
 * available. Unlocked and equipped states are read once per render and captured in each card's
 * click handler. Every change reopens the wardrobe through Menus so the cards are redrawn from the
 * new selection. The reset button clears both categories the same way.
 */
package link.systemlukas.arenanet.lobby.gui;

import java.util.ArrayList;
import java.util.List;

import link.systemlukas.arenanet.lobby.config.LobbyConfig;
import link.systemlukas.arenanet.lobby.config.MessageBook;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;

import org.bukkit.Material;
import org.bukkit.entity.Player;

/**
 * Cosmetics browser. Sections: Trails and Effects, each headed by a name tag. Each
 * cosmetic shows its name, description, and status — gray dye if locked, the glowing
 * cosmetic icon if equipped, plain icon if unlocked but not equipped. Clicking an
 * unlocked item toggles equip. A reset button at the bottom unequips both categories.
 */
final class WardrobeMenu extends Menu {
  private final Menus menus;

  /**
   * Seven slots per row cap each category; extra cosmetics in the config are not shown.
   */
  private static final int[] TRAIL_SLOTS = {10, 11, 12, 13, 14, 15, 16};
  private static final int[] EFFECT_SLOTS = {28, 29, 30, 31, 32, 33, 34};
  private static final int BACK = 45;
  private static final int RESET = 49;
  private static final int CLOSE = 53;

  WardrobeMenu(Player viewer, Menus menus) {
    // Six rows give 54 slots, matching BACK, RESET and CLOSE on the bottom row.
    super(viewer, 6, menus.settings.messages().line("wardrobe.title"));
    this.menus = menus;
  }

  @Override
  protected void render() {
    MessageBook msg = menus.settings.messages();
    border();

    set(9, ItemBuilder.of(Material.NAME_TAG).name(msg.line("wardrobe.trails-name"))
        .lore(msg.lines("wardrobe.trails-lore")).build());
    set(27, ItemBuilder.of(Material.NAME_TAG).name(msg.line("wardrobe.effects-name"))
        .lore(msg.lines("wardrobe.effects-lore")).build());

    place(LobbyConfig.Category.TRAIL, TRAIL_SLOTS, msg);
    place(LobbyConfig.Category.KILL_EFFECT, EFFECT_SLOTS, msg);

    set(BACK, ItemBuilder.of(Material.ARROW).name(msg.line("common.back")).build(),
        (p, c) -> menus.openSelector(p));
    set(RESET,
        ItemBuilder.of(Material.MILK_BUCKET).name(msg.line("wardrobe.reset-name"))
            .lore(msg.lines("wardrobe.reset-lore")).build(),
        (p, c) -> {
          // Both categories are cleared before the wardrobe reopens, so the redraw shows neither
          // as equipped.
          menus.cosmetics.clear(p, LobbyConfig.Category.TRAIL);
          menus.cosmetics.clear(p, LobbyConfig.Category.KILL_EFFECT);
          p.sendMessage(msg.chat("wardrobe.cleared"));
          menus.openWardrobe(p);
        });
    set(CLOSE, ItemBuilder.of(Material.BARRIER).name(msg.line("common.close")).build(),
        (p, c) -> p.closeInventory());
    fillRest();
  }

  private void place(
      LobbyConfig.Category category, int[] slots, MessageBook msg) {
    List<LobbyConfig.Cosmetic> items = new ArrayList<>(menus.settings.config().cosmetics().of(category));
    // With nine configured trails, for example, min(9, 7) places only the first seven.
    for (int i = 0; i < Math.min(items.size(), slots.length); i++) {
      LobbyConfig.Cosmetic c = items.get(i);
      Component name =
          MiniMessage.miniMessage().deserialize(c.name());
      // The fixed color tag comes first, so the description shows in that color unless its own
      // markup overrides it.
      Component desc =
          MiniMessage.miniMessage().deserialize("<#a89d8b>"
              + c.description());
      boolean unlocked = menus.cosmetics.unlocked(viewer, c);
      // Equipped only when a selection exists for this category and its id equals this cosmetic's
      // id; no selection gives false.
      boolean equipped =
          menus.cosmetics.selected(viewer, category).map(s -> s.id()
              .equals(c.id())).orElse(false);
      List<Component> lore = new ArrayList<>();
      lore.add(desc);
      lore.add(Component.empty());
      // A locked card is gray dye whose click only sends a message; it never equips anything.
      if (!unlocked) {
        lore.addAll(msg.lines("wardrobe.locked-lore"));
        ItemBuilder b = ItemBuilder.of(Material.GRAY_DYE).name(name).lore(lore);
        set(slots[i], b.build(),
            (p, click) -> {
              p.sendMessage(msg.chat("wardrobe.locked",
                  Placeholder.component("cosmetic", name)));
              Ui.deny(p);
            });
      } else {
        lore.add(msg.line(equipped ? "wardrobe.action-remove" : "wardrobe.action-equip"));
        ItemBuilder b = ItemBuilder.of(c.icon()).name(name).lore(lore);
        if (equipped) {
          b.glow();
        }
        set(slots[i], b.build(),
            (p, click) -> {
              // The captured equipped flag chooses the action: unequipping gives no message or
              // sound, while equipping sends a message and plays the success sound.
              if (equipped) {
                menus.cosmetics.clear(p, category);
              } else {
                menus.cosmetics.select(p, c);
                p.sendMessage(msg.chat("wardrobe.equipped",
                    Placeholder.component("cosmetic", name)));
                Ui.success(p);
              }
              // Reopening redraws every card, so the glow moves to the newly equipped cosmetic.
              menus.openWardrobe(p);
            });
      }
    }
  }
}
