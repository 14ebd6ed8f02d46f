/*
 * Splits main-hand clicks into two paths. Bound items go to the setup wand or, on right click, to
 * the kit menu, leaving the arena or the player's ability. All other clicks are checked against
 * the match session: outside its world, or without a clicked block, only opening interactable
 * blocks is blocked. Inside it, unregistered players are cancelled, left clicks on a core become
 * attacks, and right clicks open the shop at terminals while other interactable blocks stay shut.
 * Staff in creative keep vanilla block use.
 */
package link.systemlukas.arenanet.game.listener;

import link.systemlukas.arenanet.game.arena.ArenaController;
import link.systemlukas.arenanet.game.command.SetupWand;
import link.systemlukas.arenanet.game.item.Items;
import link.systemlukas.arenanet.game.match.CoreService;
import link.systemlukas.arenanet.game.match.MatchSession;
import link.systemlukas.arenanet.game.match.PlayerState;
import link.systemlukas.arenanet.game.match.TeamRuntime;
import link.systemlukas.arenanet.game.shop.KitMenu;
import link.systemlukas.arenanet.game.shop.ShopMenu;
import link.systemlukas.arenanet.game.shop.ShopService;
import link.systemlukas.arenanet.game.text.Cues;
import link.systemlukas.arenanet.game.text.Msg;

import org.bukkit.GameMode;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

/**
 * Tagged item use, core attacks and shop terminal clicks. Interaction with
 * blocks in the match world requires registered player state.
 */
public final class InteractListener implements Listener {

    private final ArenaController arena;
    private final Items items;
    private final SetupWand wand;

    public InteractListener(ArenaController arena, Items items, SetupWand wand) {
        this.arena = arena;
        this.items = items;
        this.wand = wand;
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onInteract(PlayerInteractEvent e) {
        // The event fires once per hand, so the off-hand copy is dropped to avoid handling one
        // click twice.
        if (e.getHand() != EquipmentSlot.HAND) return;
        Player p = e.getPlayer();
        Action a = e.getAction();
        boolean right = a == Action.RIGHT_CLICK_AIR || a == Action.RIGHT_CLICK_BLOCK;
        ItemStack item = e.getItem();
        String tag = items.tag(item);

        // A bound item ends handling here even when no branch acts: a left click with a non-wand
        // bound item is neither cancelled nor handled.
        if (items.isBound(item)) {
            if (Items.TAG_WAND.equals(tag)) {
                // Every action goes to the wand, left clicks included.
                wand.interact(e);
                return; // the setup wand handles its own clicks
            }
            if (right) {
                e.setCancelled(true); // tagged items never trigger vanilla use
                handleItem(p, tag);
            }
            return;
        }

        Block b = e.getClickedBlock();
        MatchSession s = arena.session();

        // Staff building in creative keeps vanilla interaction.
        if (b != null && p.getGameMode() == GameMode.CREATIVE && p.hasPermission("arenanet.admin")) {
            return;
        }

        if (b == null || s == null || !s.world().equals(p.getWorld())) {
            // Outside the match world interactable blocks stay closed.
            if (a == Action.RIGHT_CLICK_BLOCK && b != null && b.getType().isInteractable()) {
                // Only opening the block is denied; the held item's own use is left to the event's
                // default.
                e.setUseInteractedBlock(Event.Result.DENY);
            }
            return;
        }

        PlayerState ps = s.player(p.getUniqueId());
        if (ps == null) {
            // Cancels every action, left clicks on cores and terminal clicks included.
            e.setCancelled(true); // non-participants touch nothing
            return;
        }

        // Cores are found by block coordinates; null means the block is not a core.
        TeamRuntime core = s.cores().teamAt(b.getX(), b.getY(), b.getZ());
        if (a == Action.LEFT_CLICK_BLOCK && core != null) {
            e.setCancelled(true);
            attackCore(p, s, ps, core);
        } else if (a == Action.RIGHT_CLICK_BLOCK) {
            if (core != null) {
                e.setCancelled(true); // core blocks are never used as blocks
            } else if (s.isTerminal(b.getX(), b.getY(), b.getZ())) {
                e.setCancelled(true);
                // Only living players in a running match may open the shop.
                if (s.running() && ps.alive()) {
                    // Each open builds a new menu and service bound to this session and player
                    // state.
                    new ShopMenu(s, new ShopService(s), ps).open(p);
                }
            } else if (b.getType().isInteractable()) {
                // Other interactable blocks stay closed during a match.
                e.setUseInteractedBlock(Event.Result.DENY);
            }
        }
    }

    private void attackCore(Player p, MatchSession s, PlayerState ps, TeamRuntime core) {
        CoreService.AttackResult r = s.cores().attack(p, ps, core);
        Msg msg = s.deps().msg();
        switch (r) {
            // Health is rounded up for display, so 12.3 shows as 13 and a core never shows 0 while
            // any health is left.
            case HIT -> p.sendActionBar(msg.plain("hud.core-hit", Msg.team("team", core.color()),
                    Msg.num("hp", (int) Math.ceil(core.core().hp()))));
            case OWN_CORE -> p.sendActionBar(msg.plain("hud.own-core"));
            case ALREADY_DOWN -> p.sendActionBar(msg.plain("hud.core-already-down"));
            default -> { /* other results stay silent */ }
        }
    }

    private void handleItem(Player p, String tag) {
        switch (tag) {
            case Items.TAG_KIT_SELECTOR -> new KitMenu(arena.deps().msg(), arena.kits()).open(p);
            case Items.TAG_LEAVE -> {
                Cues.click(p);
                // Plays a click cue, then hands the player to the controller's lobby transfer with
                // the reason "Left the arena".
                arena.sendToLobby(p.getUniqueId(), "Left the arena");
            }
            case Items.TAG_ABILITY -> {
                MatchSession s = arena.session();
                // Ability use needs a session holding state for this player; otherwise the click
                // does nothing.
                PlayerState ps = s == null ? null : s.player(p.getUniqueId());
                if (ps != null) s.abilities().use(p, ps);
            }
            default -> { /* unknown tags do nothing */ }
        }
    }
}
