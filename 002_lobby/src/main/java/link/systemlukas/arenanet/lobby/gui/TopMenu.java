/*
 * Renders a six-row leaderboard for one game mode and one ranking view, both fixed when the menu
 * is built. The tab, toggle and back buttons never change this instance: tabs and the toggle call
 * Menus.openTop with a different mode or view, and back opens the selector. Podium and row entries
 * come from the LeaderboardService cache under the mode id, and each entry's slot is worked out
 * from its rank. The own-standing card uses the service's single standing for the viewer and fills
 * it only when that standing's mode matches this tab.
 */
package link.systemlukas.arenanet.lobby.gui;

import java.util.List;
import java.util.Optional;

import link.systemlukas.arenanet.lobby.config.MessageBook;
import link.systemlukas.arenanet.lobby.leaderboard.LeaderboardEntry;
import link.systemlukas.arenanet.lobby.leaderboard.LeaderboardFormatter;
import link.systemlukas.arenanet.lobby.leaderboard.LeaderboardService;
import link.systemlukas.arenanet.lobby.leaderboard.LeaderboardSnapshot;
import link.systemlukas.arenanet.lobby.leaderboard.ModeStyle;
import link.systemlukas.arenanet.lobby.leaderboard.RankingView;
import link.systemlukas.arenanet.protocol.GameMode;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * "Rankings" — a podium view: #1 at slot 13, #2 and #3 at slots 21 and 23, with
 * #4–10 in a row beneath (28 + rank - 4), plus your own standing.
 *
 * <pre>
 *   tab row     slots 2 / 4 / 6 = GameMode.ALL order
 *   podium      13 / 21 · 23
 *   #4–#10      28..34
 *   own         40
 *   bottom      45 back · 49 season/peak toggle · 53 close
 * </pre>
 *
 * Built from the {@link LeaderboardService} cache for the podium and your own
 * standing. Without a database the top-10 is replaced by an informational note.
 * The toggle flips season/peak and reopens via {@link Menus#openTop}.
 */
final class TopMenu extends Menu {
  /**
   * Indexed by position in GameMode.ALL, so at most three modes fit.
   */
  private static final int[] TAB_SLOTS = {2, 4, 6};
  /** Podium slots: #1 centered, then staggered #2/#3 below. */
  private static final int FIRST = 13;
  private static final int SECOND = 21;
  private static final int THIRD = 23;
  /** #4..#10 (slots 28..34). */
  private static final int ROW_START = 28;
  private static final int OWN_SLOT = 40;
  private static final int BACK = 45;
  private static final int TOGGLE = 49;
  private static final int CLOSE = 53;

  private final Menus menus;
  private final GameMode mode;
  private final RankingView view;

  TopMenu(Player viewer, Menus menus, GameMode mode, RankingView view) {
    // Six rows give 54 slots, so CLOSE at 53 is the last slot.
    super(viewer, 6, menus.settings.messages().line("top.title"));
    this.menus = menus;
    this.mode = mode;
    this.view = view;
  }

  @Override
  public boolean live() {
    return true;
  }

  @Override
  protected void render() {
    MessageBook msg = menus.settings.messages();
    LeaderboardService lb = menus.leaderboard;

    border();
    // The tab for the current mode glows, and clicking any tab keeps the current season/peak view.
    for (int i = 0; i < GameMode.ALL.size(); i++) {
      GameMode m = GameMode.ALL.get(i);
      ItemBuilder tab =
          ItemBuilder.of(ModeStyle.icon(m.id())).name(msg.line("mode." + m.id() + ".name"))
              .lore(msg.lines(m.equals(mode) ? "top.tab-active" : "top.tab-lore"));
      if (m.equals(mode)) {
        tab.glow();
      }
      set(TAB_SLOTS[i], tab.build(), (p, c) -> menus.openTop(p, m, view));
    }

    // Without a database the only center content is the barrier note at slot 22.
    if (!lb.hasDatabase()) {
      set(22,
          ItemBuilder.of(Material.BARRIER).name(msg.line("top.no-database-name"))
              .lore(msg.lines("top.no-database-lore")).build());
    } else {
      // No cached snapshot shows the loading card; a snapshot whose chosen list is empty shows the
      // empty card instead.
      LeaderboardSnapshot snap = lb.cache().get(mode.id()).orElse(null);
      List<LeaderboardEntry> entries =
          snap == null ? List.of()
              : view == RankingView.SEASON ? snap.seasonTop() : snap.peakTop();
      if (entries.isEmpty()) {
        set(22,
            ItemBuilder.of(Material.GRAY_DYE)
                .name(msg.line(snap == null ? "top.loading-name" : "top.empty-name"))
                .lore(msg.lines(snap == null ? "top.loading-lore" : "top.empty-lore"))
                .build());
      }
      for (LeaderboardEntry e : entries) {
        // Rank to slot: 1→13, 2→21, 3→23, then 28 + (rank − 4), so rank 4 goes to 28 and rank 10
        // to 34.
        int slot = switch (e.rank()) {
          case 1 -> FIRST;
          case 2 -> SECOND;
          case 3 -> THIRD;
          default -> ROW_START + (e.rank() - 4);
        };
        // Rank 11 would map to 35, so anything past 10 is skipped.
        if (e.rank() <= 10) {
          set(slot, entryItem(e, msg, snap == null ? 0 : snap.season()));
        }
      }
    }

    renderOwn(msg, lb);

    set(BACK, ItemBuilder.of(Material.ARROW).name(msg.line("common.back")).build(),
        (p, c) -> menus.openSelector(p));
    set(TOGGLE,
        ItemBuilder.of(Material.CLOCK)
            .name(msg.line(view == RankingView.SEASON
                ? "top.toggle-to-peak" : "top.toggle-to-season"))
            .lore(msg.lines("top.toggle-lore"))
            .build(),
        (p, c) -> menus.openTop(p, mode, view.other()));
    set(CLOSE, ItemBuilder.of(Material.BARRIER).name(msg.line("common.close")).build(),
        (p, c) -> p.closeInventory());
    // Filler runs after the own card and the bottom buttons are set.
    fillRest();
  }

  /**
   * The template's count and total placeholders carry wins and losses, and elo carries the entry's
   * value, which may be a season or a peak number.
   */
  private ItemStack entryItem(LeaderboardEntry e, MessageBook msg, int season) {
    String key = view == RankingView.SEASON ? "top.entry-season" : "top.entry-peak";
    Component name = msg.line("top.entry-name",
        Placeholder.unparsed(
            "rank", String.valueOf(e.rank())),
        Placeholder.unparsed(
            "player", e.name() == null ? "?" : e.name()));
    List<Component> lore = msg.lines(key,
        Placeholder.unparsed(
            "elo", String.valueOf(e.value())),
        Placeholder.unparsed(
            "count", String.valueOf(e.wins())),
        Placeholder.unparsed(
            "total", String.valueOf(e.losses())),
        Placeholder.unparsed(
            "season", LeaderboardFormatter.formatSeason(season)));
    // A null name shows as "?" in both the title and the skull.
    ItemBuilder b = ItemBuilder.of(Material.PLAYER_HEAD)
        .skull(e.uuid(), e.name() == null ? "?" : e.name()).name(name).lore(lore);
    // The viewer's own row glows so it stands out on the podium or in the row.
    if (e.uuid().equals(viewer.getUniqueId())) {
      b.glow();
    }
    return b.build();
  }

  /** Your own standing in this mode — rank + elo, or a placeholder when there is none. */
  private void renderOwn(MessageBook msg, LeaderboardService lb) {
    // The service holds one standing per viewer, so it is shown only on the tab for that
    // standing's mode, and other tabs show the none lore. A rank of 0 or less displays as "-".
    Optional<LeaderboardService.Standing> standing = lb.standing(viewer.getUniqueId());
    if (standing.isPresent() && standing.get().mode().equals(mode.id())) {
      LeaderboardService.Standing s = standing.get();
      set(OWN_SLOT,
          ItemBuilder.of(Material.PLAYER_HEAD).skull(viewer.getUniqueId(), viewer.getName())
              .name(msg.line("top.own-name"))
              .lore(msg.lines("top.own-lore",
                  Placeholder.unparsed(
                      "elo", String.valueOf(s.elo())),
                  Placeholder.unparsed(
                      "rank", s.rank() > 0 ? "#" + s.rank() : "-")))
              .build());
    } else {
      set(OWN_SLOT,
          ItemBuilder.of(Material.PLAYER_HEAD).skull(viewer.getUniqueId(), viewer.getName())
              .name(msg.line("top.own-name")).lore(msg.lines("top.own-none")).build());
    }
  }
}
