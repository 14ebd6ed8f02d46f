package link.systemlukas.arenanet.lobby.player;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import link.systemlukas.arenanet.lobby.config.LobbyConfig;
import link.systemlukas.arenanet.lobby.config.MessageBook;
import link.systemlukas.arenanet.lobby.config.Settings;
import link.systemlukas.arenanet.lobby.data.CommandGateway;
import link.systemlukas.arenanet.lobby.data.NetworkSnapshot;
import link.systemlukas.arenanet.lobby.data.QueueTracker;
import link.systemlukas.arenanet.lobby.gate.StreakRewardsHook;
import link.systemlukas.arenanet.lobby.gui.ItemBuilder;
import link.systemlukas.arenanet.lobby.gui.Menus;
import link.systemlukas.arenanet.lobby.gui.Ui;
import link.systemlukas.arenanet.lobby.leaderboard.RankingView;
import link.systemlukas.arenanet.lobby.parkour.ParkourService;
import link.systemlukas.arenanet.lobby.util.TimeFormat;
import link.systemlukas.arenanet.protocol.GameMode;

import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerSwapHandItemsEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;

/**
 * The lobby hotbar: menu items, the daily reward and, while queued, a leave-queue item; during a
 * parkour run the checkpoint and leave items instead. Items are known by a persistent-data tag and
 * stay in place.
 */
public final class HotbarItems implements Listener {

    private final Plugin plugin;
    private final Settings settings;
    private final Menus menus;
    private final ParkourService parkour;
    private final QueueTracker queues;
    private final Supplier<NetworkSnapshot> snapshot;
    private final CommandGateway gateway;
    private final StreakRewardsHook streakRewards;
    private final NamespacedKey key;
    /** Whether the leave-queue item was drawn, to redraw when the queue state changes. */
    private final Map<UUID, Boolean> queuedShown = new ConcurrentHashMap<>();

    public HotbarItems(Plugin plugin, Settings settings, Menus menus, ParkourService parkour, QueueTracker queues,
                       Supplier<NetworkSnapshot> snapshot, CommandGateway gateway, StreakRewardsHook streakRewards) {
        this.plugin = plugin;
        this.settings = settings;
        this.menus = menus;
        this.parkour = parkour;
        this.queues = queues;
        this.snapshot = snapshot;
        this.gateway = gateway;
        this.streakRewards = streakRewards;
        this.key = new NamespacedKey(plugin, "hotbar");
    }

    public void start() {
        Bukkit.getPluginManager().registerEvents(this, plugin);
        Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            for (Player p : Bukkit.getOnlinePlayers()) {
                Boolean shown = queuedShown.get(p.getUniqueId());
                if (shown != null && shown != (queues.current(p.getUniqueId(), snapshot.get()) != null)) update(p, false);
            }
        }, 20L, 20L);
    }

    /** Redraws the hotbar; {@code full} also clears the whole inventory. */
    public void update(Player p, boolean full) {
        LobbyConfig.Hotbar h = settings.config().hotbar();
        MessageBook msg = settings.messages();
        PlayerInventory inv = p.getInventory();
        UUID id = p.getUniqueId();
        if (full) {
            inv.clear();
            inv.setHeldItemSlot(Math.max(0, h.selector()));
        } else {
            for (int slot = 0; slot < 9; slot++) inv.setItem(slot, null);
        }
        queuedShown.remove(id);
        if (!h.enabled()) return;
        if (parkour.active(id)) {
            long best = parkour.bestOf(id);
            put(inv, h.selector() < 0 ? 0 : h.selector(), "checkpoint", ItemBuilder.of(h.parkourItem())
                    .name(msg.line("hotbar.checkpoint-name"))
                    .lore(msg.lines("hotbar.checkpoint-lore",
                            Placeholder.unparsed("best", best > 0 ? TimeFormat.stopwatch(best) : "-"))));
            put(inv, h.queueAction() < 0 ? 8 : h.queueAction(), "parkour-leave",
                    ItemBuilder.of(Material.RED_BED).name(msg.line("hotbar.parkour-leave-name")));
            return;
        }
        put(inv, h.selector(), "selector", ItemBuilder.of(h.selectorItem())
                .name(msg.line("hotbar.selector-name")).lore(msg.lines("hotbar.selector-lore")));
        put(inv, h.party(), "party", ItemBuilder.of(Material.PLAYER_HEAD).skull(id, p.getName())
                .name(msg.line("hotbar.party-name")).lore(msg.lines("hotbar.party-lore")));
        put(inv, h.rankings(), "rankings", ItemBuilder.of(h.rankingsItem())
                .name(msg.line("hotbar.rankings-name")).lore(msg.lines("hotbar.rankings-lore")));
        if (streakRewards.active()) {
            boolean locked = streakRewards.locked(id);
            put(inv, h.daily(), "daily", ItemBuilder.of(h.dailyItem())
                    .name(msg.line(locked ? "hotbar.daily-locked-name" : "hotbar.daily-name"))
                    .lore(msg.lines(locked ? "hotbar.daily-locked-lore" : "hotbar.daily-lore")));
        }
        put(inv, h.wardrobe(), "wardrobe", ItemBuilder.of(Material.LEATHER_CHESTPLATE)
                .name(msg.line("hotbar.wardrobe-name")).lore(msg.lines("hotbar.wardrobe-lore")));
        boolean queued = queues.current(id, snapshot.get()) != null;
        if (queued) {
            put(inv, h.queueAction(), "leave-queue", ItemBuilder.of(Material.BARRIER)
                    .name(msg.line("hotbar.leave-queue-name")).lore(msg.lines("hotbar.leave-queue-lore")));
        }
        queuedShown.put(id, queued);
    }

    public void forget(Player p) {
        queuedShown.remove(p.getUniqueId());
    }

    private void put(PlayerInventory inv, int slot, String action, ItemBuilder item) {
        if (slot >= 0) inv.setItem(slot, item.tag(key, action).build());
    }

    private String actionOf(ItemStack item) {
        if (item == null || !item.hasItemMeta()) return null;
        return item.getItemMeta().getPersistentDataContainer().get(key, PersistentDataType.STRING);
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onUse(PlayerInteractEvent e) {
        if (e.getAction() != Action.RIGHT_CLICK_AIR && e.getAction() != Action.RIGHT_CLICK_BLOCK) return;
        String action = actionOf(e.getItem());
        if (action == null) return;
        e.setCancelled(true);
        Player p = e.getPlayer();
        UUID id = p.getUniqueId();
        MessageBook msg = settings.messages();
        switch (action) {
            case "selector" -> menus.openSelector(p);
            case "party" -> menus.openParty(p);
            case "rankings" -> menus.openTop(p, GameMode.DUO, RankingView.SEASON);
            case "wardrobe" -> menus.openWardrobe(p);
            case "daily" -> {
                if (streakRewards.locked(id)) {
                    p.sendMessage(msg.chat("daily.locked"));
                    Ui.deny(p);
                } else {
                    p.performCommand(settings.config().dailyReward().openCommand());
                }
            }
            case "leave-queue" -> gateway.queueLeave(id, result -> {
                if (result == CommandGateway.Result.SENT) {
                    queues.left(id);
                    Ui.click(p);
                    update(p, false);
                } else if (result == CommandGateway.Result.UNAVAILABLE) {
                    p.sendMessage(msg.chat("queue.offline"));
                    Ui.deny(p);
                }
            });
            case "checkpoint" -> parkour.toCheckpoint(p);
            case "parkour-leave" -> parkour.leave(p, true, "parkour.left");
            default -> {
            }
        }
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onDrop(PlayerDropItemEvent e) {
        if (actionOf(e.getItemDrop().getItemStack()) != null) e.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onSwap(PlayerSwapHandItemsEvent e) {
        if (actionOf(e.getPlayer().getInventory().getItemInMainHand()) != null) e.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onMove(InventoryClickEvent e) {
        if (actionOf(e.getCurrentItem()) != null) e.setCancelled(true);
    }
}
