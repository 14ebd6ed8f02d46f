/*
 * Builds the three-row game-mode hub: a status card, one card per game mode, and cards for party,
 * rankings and the daily reward. Each render reads a single NetworkSnapshot and the viewer's queue
 * entry, then hands both to every card builder so all cards show the same data. Mode clicks act on
 * flags captured when the card was drawn and send a join or leave through the command gateway. The
 * local QueueTracker changes only when the gateway answers SENT. A join that is sent closes the
 * inventory, and a leave that is sent reopens the selector.
 */
package link.systemlukas.arenanet.lobby.gui;

import java.util.ArrayList;
import java.util.List;

import link.systemlukas.arenanet.lobby.config.LobbyConfig;
import link.systemlukas.arenanet.lobby.config.MessageBook;
import link.systemlukas.arenanet.lobby.data.CommandGateway;
import link.systemlukas.arenanet.lobby.data.NetworkSnapshot;
import link.systemlukas.arenanet.lobby.data.PartyInfo;
import link.systemlukas.arenanet.lobby.data.QueueEstimator;
import link.systemlukas.arenanet.lobby.data.QueueTracker;
import link.systemlukas.arenanet.lobby.gate.DailyRewardGate;
import link.systemlukas.arenanet.lobby.leaderboard.ModeStyle;
import link.systemlukas.arenanet.lobby.leaderboard.RankingView;
import link.systemlukas.arenanet.lobby.util.TimeFormat;
import link.systemlukas.arenanet.protocol.GameMode;
import link.systemlukas.arenanet.protocol.Messages;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;

import org.bukkit.Material;
import org.bukkit.entity.Player;

/**
 * The game-mode hub. Slots:
 *
 * <pre>
 *   slot 4        = queue/network status
 *   slots 10-12   = modes in GameMode.ALL order
 *   slots 14-16   = party / rankings / daily
 * </pre>
 *
 * Mode cards carry the queued player count, the players in matches, and the queue
 * estimate; clicking joins or leaves the queue. Live-refreshed ({@link #live()}).
 */
final class SelectorMenu extends Menu {
  private static final int STATUS_SLOT = 4;
  /**
   * render indexes this array by position in GameMode.ALL, so the mode list can hold at most three
   * modes.
   */
  private static final int[] MODE_SLOTS = {10, 11, 12};
  private static final int PARTY_SLOT = 14;
  private static final int RANKINGS_SLOT = 15;
  private static final int DAILY_SLOT = 16;

  private final Menus menus;

  SelectorMenu(Player viewer, Menus menus) {
    // Three rows give 27 slots (0–26), which covers every slot constant above.
    super(viewer, 3, menus.settings.messages().line("selector.title"));
    this.menus = menus;
  }

  @Override
  public boolean live() {
    return true;
  }

  @Override
  protected void render() {
    MessageBook msg = menus.settings.messages();
    // The snapshot is read once per render so the status card and the mode cards cannot disagree
    // mid-draw.
    NetworkSnapshot snap = menus.snapshot.get();
    // mine is null when the viewer is not queued; every card checks for that instead of looking
    // the entry up again.
    QueueTracker.Entry mine = menus.queues.current(viewer.getUniqueId(), snap);

    // The border goes down first and fillRest runs last, after every card has been set.
    border();
    renderStatus(msg, snap, mine);
    for (int i = 0; i < GameMode.ALL.size(); i++) {
      renderMode(MODE_SLOTS[i], GameMode.ALL.get(i), msg, snap, mine);
    }
    // The rankings card set after the party card always opens the DUO season board, whichever mode
    // the viewer is queued for.
    renderParty(msg, snap);
    set(RANKINGS_SLOT,
        ItemBuilder.of(menus.settings.config().hotbar().rankingsItem())
            .name(msg.line("selector.rankings.name"))
            .lore(msg.lines("selector.rankings.lore"))
            .build(),
        (p, c) -> menus.openTop(p, GameMode.DUO, RankingView.SEASON));
    // renderDaily may set nothing, and then slot 16 is left to fillRest.
    renderDaily(msg);
    fillRest();
  }

  /** The slot-4 status card: idle summary, or — when queued — the elapsed timer. */
  private void renderStatus(MessageBook msg, NetworkSnapshot snap, QueueTracker.Entry mine) {
    // Queued branch: shows the elapsed time, and clicking the card leaves the queue.
    if (mine != null) {
      // An entry whose mode id is no longer known is shown as DUO rather than failing.
      GameMode mode =
          GameMode.find(mine.mode()).orElse(GameMode.DUO);
      // Whole seconds since the queue join, e.g. 90,500 ms ago gives 90; a since value more than a
      // second in the future gives a negative result, which is clamped to 0.
      long waited = Math.max(0L, (System.currentTimeMillis() - mine.since()) / 1000L);
      // The searching count shows 0 when the snapshot has no stats for this mode.
      List<Component> lore =
          msg.lines("selector.status.queued-lore",
              Placeholder.component(
                  "mode", msg.line("mode." + mode.id() + ".name")),
              Placeholder.unparsed(
                  "time", TimeFormat.clock(waited)),
              Placeholder.unparsed(
                  "searching",
                  String.valueOf(snap.queue(mode.id()) == null
                      ? 0
                      : snap.queue(mode.id()).players())));
      set(STATUS_SLOT,
          ItemBuilder.of(Material.RECOVERY_COMPASS)
              .name(msg.line("selector.status.queued-name"))
              .lore(lore)
              .glow()
              .build(),
          (p, c) -> leaveQueue(p, msg));
      // Returning here keeps the idle card from replacing the queued card.
      return;
    }

    // redisUp picks the idle or offline lore, and negative network counts display as 0. This card
    // has no click handler.
    List<Component> lore =
        msg.lines(snap.redisUp() ? "selector.status.idle-lore" : "selector.status.offline-lore",
            Placeholder.unparsed(
                "online", String.valueOf(Math.max(snap.networkPlayers(), 0))),
            Placeholder.unparsed(
                "arenas", String.valueOf(snap.freeArenas())));
    set(STATUS_SLOT,
        ItemBuilder.of(Material.BEACON).name(msg.line("selector.status.idle-name"))
            .lore(lore).build());
  }

  /** A mode card: blurb + queued players + players in matches + queue estimate. Click toggles queue. */
  private void renderMode(
      int slot, GameMode mode, MessageBook msg, NetworkSnapshot snap, QueueTracker.Entry mine) {
    // stats may be null for a mode without queue data; it is passed to the estimator as is, and
    // the lore reads it as 0 players.
    Messages.QueueStats stats = snap.queue(mode.id());
    // A new estimator is built for each card, so it always uses the current queue config.
    QueueEstimator.Estimate est =
        estimator().estimate(mode, stats, snap.freeArenas(), snap.startingArenas());
    boolean maintenance = snap.maintenanceOn();
    boolean offline = !snap.redisUp();
    // queuedHere and queuedElsewhere are mutually exclusive, and both are false when mine is null.
    boolean queuedHere = mine != null && mine.mode().equals(mode.id());
    boolean queuedElsewhere = mine != null && !queuedHere;

    List<Component> lore =
        new ArrayList<>(msg.lines("selector.mode.lore",
            Placeholder.component(
                "blurb", msg.line("mode." + mode.id() + ".blurb")),
            Placeholder.unparsed(
                "players", String.valueOf(stats == null ? 0 : stats.players())),
            Placeholder.unparsed(
                "in_match", String.valueOf(snap.playersInMatches(mode.id()))),
            Placeholder.component(
                "wait", waitText(msg, est))));
    // An empty line separates the stats from the action line.
    lore.add(Component.empty());

    // Precedence is maintenance, then offline, then queue state, the same order onModeClick
    // checks. For example, a viewer queued here during maintenance sees the maintenance line, and
    // clicking is denied instead of leaving.
    String action = maintenance ? "selector.action.maintenance"
        : offline ? "selector.action.offline"
            : queuedHere ? "selector.action.leave"
                : queuedElsewhere ? "selector.action.busy" : "selector.action.join";
    // The reason placeholder is supplied for every action key, as an empty string when the
    // snapshot has no maintenance reason.
    lore.add(msg.line(action,
        Placeholder.unparsed("reason",
            snap.maintenance() != null && snap.maintenance().reason() != null
                ? snap.maintenance().reason() : "")));

    ItemBuilder item =
        ItemBuilder.of(ModeStyle.icon(mode.id())).name(msg.line("mode." + mode.id() + ".name"))
            .lore(lore);
    if (queuedHere) {
      item.glow();
    }
    set(slot, item.build(), (p, click) -> onModeClick(p, mode, msg, queuedHere, queuedElsewhere,
        maintenance, offline));
  }

  /**
   * Uses the flags captured at render, not a fresh snapshot, so a click acts on the state the card
   * showed until the menu re-renders.
   */
  private void onModeClick(
      Player p,
      GameMode mode,
      MessageBook msg,
      boolean queuedHere,
      boolean queuedElsewhere,
      boolean maintenance,
      boolean offline) {
    if (maintenance) {
      p.sendMessage(msg.chat("queue.maintenance"));
      Ui.deny(p);
      return;
    }
    if (offline) {
      p.sendMessage(msg.chat("queue.offline"));
      Ui.deny(p);
      return;
    }
    if (queuedHere) {
      leaveQueue(p, msg);
      return;
    }
    if (queuedElsewhere) {
      p.sendMessage(msg.chat("queue.leave-first"));
      Ui.deny(p);
      return;
    }
    // The gateway reports back through a callback. Only SENT records the join, RATE_LIMITED denies
    // without a chat message, and any other result does nothing.
    menus.gateway.queueJoin(p.getUniqueId(), mode.id(), result -> {
      switch (result) {
        case SENT -> {
          // Records the join in the local tracker, which current() consults when the next render
          // builds the cards.
          menus.queues.joinRequested(p.getUniqueId(), mode.id());
          Ui.success(p);
          p.closeInventory();
        }
        case RATE_LIMITED -> Ui.deny(p);
        case UNAVAILABLE, INVALID -> {
          p.sendMessage(msg.chat("queue.offline"));
          Ui.deny(p);
        }
        default -> {
        }
      }
    });
  }

  /**
   * On SENT, clears the local entry and reopens the selector so the idle cards are drawn;
   * UNAVAILABLE sends the offline message; every other result is silent.
   */
  private void leaveQueue(Player p, MessageBook msg) {
    menus.gateway.queueLeave(p.getUniqueId(), result -> {
      if (result == CommandGateway.Result.SENT) {
        menus.queues.left(p.getUniqueId());
        Ui.click(p);
        menus.openSelector(p);
      } else if (result == CommandGateway.Result.UNAVAILABLE) {
        p.sendMessage(msg.chat("queue.offline"));
        Ui.deny(p);
      }
    });
  }

  /**
   * The switch expression must cover every estimate kind; ESTIMATE formats its seconds with
   * TimeFormat.clock.
   */
  private Component waitText(
      MessageBook msg, QueueEstimator.Estimate est) {
    return switch (est.kind()) {
      case IMMEDIATE -> msg.line("selector.wait.immediate");
      case ESTIMATE -> msg.line("selector.wait.estimate",
          Placeholder.unparsed(
              "time", TimeFormat.clock(est.seconds())));
      case UNKNOWN -> msg.line("selector.wait.unknown");
    };
  }

  /**
   * Called once per mode card, so each render builds one estimator per mode from the current
   * config values.
   */
  private QueueEstimator estimator() {
    LobbyConfig.Queue q = menus.settings.config().queue();
    return new QueueEstimator(q.partialStartSeconds(), q.arenaStartSeconds(),
        q.perMissingPlayerSeconds(), q.maxEstimateSeconds());
  }

  /**
   * With no party the card uses the none lore. The head always shows the viewer's own skin, and
   * clicking opens the party menu either way.
   */
  private void renderParty(MessageBook msg, NetworkSnapshot snap) {
    PartyInfo party = snap.partyOf(viewer.getUniqueId());
    List<Component> lore = party == null
        ? msg.lines("selector.party.none-lore")
        : msg.lines("selector.party.lore",
            Placeholder.unparsed("size", String.valueOf(party.members().size())),
            Placeholder.unparsed(
                "leader", PlayerNames.of(party.leader())));
    set(PARTY_SLOT,
        ItemBuilder.of(Material.PLAYER_HEAD)
            .skull(viewer.getUniqueId(), viewer.getName())
            .name(msg.line("selector.party.name"))
            .lore(lore)
            .build(),
        (p, c) -> menus.openParty(p));
  }

  /** Daily reward card: locked while gated, otherwise opens the configured reward command. */
  private void renderDaily(MessageBook msg) {
    // When the reward integration is inactive the slot is left unset.
    if (!menus.streakRewards.active()) {
      return;
    }
    // The gate state only picks the wording while locked: UNKNOWN shows the checking lore, and any
    // other state shows the locked lore.
    DailyRewardGate.State state = menus.gate.state(viewer.getUniqueId());
    // Whether the card is locked is decided by streakRewards, not by the gate state read above.
    boolean locked = menus.streakRewards.locked(viewer.getUniqueId());
    if (locked) {
      String lore = state == DailyRewardGate.State.UNKNOWN
          ? "selector.daily.checking-lore"
          : "selector.daily.locked-lore";
      set(DAILY_SLOT,
          ItemBuilder.of(Material.GRAY_DYE)
              .name(msg.line("selector.daily.locked-name"))
              .lore(msg.lines(lore))
              .build(),
          (p, c) -> {
            p.sendMessage(msg.chat("daily.locked"));
            Ui.deny(p);
          });
      return;
    }

    String ready = menus.streakRewards.placeholder(viewer, "%streakrewards_can_claim%");
    String streak = menus.streakRewards.placeholder(viewer, "%streakrewards_streak%");
    // Only "yes" or "true", in any case, count as claimable; any other value, including a blank
    // one, shows the done card.
    boolean canClaim = ready.equalsIgnoreCase("yes") || ready.equalsIgnoreCase("true");
    ItemBuilder b = ItemBuilder.of(Material.CLOCK)
        .name(msg.line(canClaim ? "selector.daily.ready-name" : "selector.daily.done-name"))
        .lore(msg.lines(canClaim ? "selector.daily.ready-lore" : "selector.daily.done-lore",
            Placeholder.unparsed(
                "streak", streak.isBlank() ? "0" : streak)));
    // The card glows only while a claim is available; the streak shows as "0" when the placeholder
    // is blank.
    if (canClaim) {
      b.glow();
    }
    set(DAILY_SLOT, b.build(), (p, c) -> {
      // The inventory closes before the configured command runs, so the command's own output is
      // not hidden behind this menu.
      p.closeInventory();
      p.performCommand(menus.settings.config().dailyReward().openCommand());
    });
  }
}
