/*
 * Shows one player's purchase screen as a 54-slot chest inventory whose holder is the menu itself,
 * so the inventory's getHolder returns this object. open draws the screen and then shows it. click
 * turns a slot into one of three things: a tab switch, which redraws; closing; or a product index
 * in the selected category, which purchase passes to ShopService.buy. render rebuilds every slot
 * from the selected category, the team's state and the wallet read from the player's inventory, so
 * each redraw reflects current prices and funds. The selected category is the only state that
 * changes, and it lasts for the life of the instance.
 */
package link.systemlukas.arenanet.game.shop;

import java.util.ArrayList;
import java.util.List;

import link.systemlukas.arenanet.game.economy.Price;
import link.systemlukas.arenanet.game.economy.Resource;
import link.systemlukas.arenanet.game.economy.ShopCatalog.Category;
import link.systemlukas.arenanet.game.economy.ShopCatalog.Entry;
import link.systemlukas.arenanet.game.economy.TeamUpgrades;
import link.systemlukas.arenanet.game.economy.UpgradeKind;
import link.systemlukas.arenanet.game.economy.UpgradeTrack;
import link.systemlukas.arenanet.game.economy.Wallet;
import link.systemlukas.arenanet.game.item.Items;
import link.systemlukas.arenanet.game.match.MatchSession;
import link.systemlukas.arenanet.game.match.PlayerState;
import link.systemlukas.arenanet.game.match.TeamStyle;
import link.systemlukas.arenanet.game.text.Cues;
import link.systemlukas.arenanet.game.text.Msg;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

/**
 * The purchase screen: category tabs across the top, the products of the
 * selected category in the body, the player's live wallet and a close button
 * in the bottom row. It renders itself from the service's catalog and reports
 * clicks back; what a click buys is the service's business.
 */
public final class ShopMenu implements InventoryHolder {

    /**
     * Tab i stands for the i-th Category constant, both when drawing and when clicking, so the
     * enum's order decides which tab sits in which top-row slot.
     */
    private static final int[] TAB_SLOTS = {2, 3, 4, 5, 6};
    /**
     * Three rows of seven inside the frame columns: rows 2 to 4, columns 1 to 7. Entries past the
     * 21st in a category are neither drawn nor clickable.
     */
    private static final int[] PRODUCT_SLOTS = {
        19, 20, 21, 22, 23, 24, 25,
        28, 29, 30, 31, 32, 33, 34,
        37, 38, 39, 40, 41, 42, 43
    };
    /**
     * Slot 49 is the middle of the bottom row and 53 is its right-most slot; both overwrite the
     * frame filler there.
     */
    private static final int WALLET_SLOT = 49;
    private static final int CLOSE_SLOT = 53;

    private final MatchSession session;
    private final ShopService shop;
    private final PlayerState owner;
    private final Inventory inventory;

    /**
     * Starts on BLOCKS and is changed only by a tab click.
     */
    private Category category = Category.BLOCKS;

    public ShopMenu(MatchSession session, ShopService shop, PlayerState owner) {
        this.session = session;
        this.shop = shop;
        this.owner = owner;
        // 54 slots make six rows of nine, the layout every slot constant above assumes.
        this.inventory = Bukkit.createInventory(this, 54, session.deps().msg().plain("shop.title"));
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }

    public void open(Player player) {
        render(player);
        player.openInventory(inventory);
        Cues.click(player);
    }

    /**
     * Tabs are checked first, then close, then products. Any other slot (filler, marker, wallet)
     * does nothing. Products are looked up in the same category list render used, so PRODUCT_SLOTS
     * index i is entry i; slot 28 is index 7, the eighth entry.
     */
    public void click(Player player, int slot) {
        for (int i = 0; i < TAB_SLOTS.length; i++) {
            if (TAB_SLOTS[i] == slot) {
                category = Category.values()[i];
                Cues.click(player);
                render(player);
                return;
            }
        }
        if (slot == CLOSE_SLOT) {
            player.closeInventory();
            return;
        }
        var entries = shop.catalog().in(category);
        for (int i = 0; i < PRODUCT_SLOTS.length && i < entries.size(); i++) {
            if (PRODUCT_SLOTS[i] == slot) {
                purchase(player, entries.get(i));
                return;
            }
        }
    }

    private void purchase(Player player, Entry entry) {
        ShopService.Result result = shop.buy(player, owner, entry);
        Msg msg = session.deps().msg();
        // Each refusal gets a deny cue and an action-bar message, except UNAVAILABLE, which only
        // plays the cue.
        switch (result) {
            case BOUGHT -> {
                Cues.success(player);
                player.sendActionBar(msg.plain("shop.bought",
                    Msg.comp("name", Msg.parse(entry.name()))));
            }
            case CANNOT_AFFORD -> { Cues.deny(player); player.sendActionBar(msg.plain("shop.cannot-afford")); }
            case OWNED -> { Cues.deny(player); player.sendActionBar(msg.plain("shop.owned")); }
            case MAX_LEVEL -> { Cues.deny(player); player.sendActionBar(msg.plain("shop.max-level")); }
            case NO_SPACE -> { Cues.deny(player); player.sendActionBar(msg.plain("shop.no-space")); }
            case UNAVAILABLE -> Cues.deny(player);
        }
        // Redraw so the wallet icon, price lines and buy/missing labels reflect the resources just
        // spent.
        render(player);
        // resync the client's inventory view now and once more on the next tick
        player.updateInventory();
        Bukkit.getScheduler().runTask(session.deps().plugin(), () -> player.updateInventory());
    }

    /**
     * Builds a fresh array, so slots not set below stay empty and no item from the previously
     * shown category survives setContents.
     */
    public void render(Player player) {
        ItemStack[] slots = new ItemStack[54];
        // frame filler: top and bottom rows plus the outer columns
        for (int i = 0; i < 54; i++) {
            int row = i / 9;
            int col = i % 9;
            // Frame is rows 0 and 5 plus columns 0 and 8; tabs, wallet and close later overwrite
            // some of these slots.
            if (row == 0 || row == 5 || col == 0 || col == 8) {
                slots[i] = Items.filler();
            }
        }
        for (int i = 0; i < TAB_SLOTS.length; i++) {
            Category c = Category.values()[i];
            slots[TAB_SLOTS[i]] = tab(c, c == category);
            // The slot directly under each tab is row 1; the selected tab's slot gets the
            // team-colored marker and the rest get filler. For example, the tab at slot 4 controls
            // slot 13.
            slots[TAB_SLOTS[i] + 9] = c == category ? marker() : Items.filler();
        }
        Wallet wallet = session.bank().wallet(player.getInventory());
        var entries = shop.catalog().in(category);
        for (int i = 0; i < PRODUCT_SLOTS.length && i < entries.size(); i++) {
            slots[PRODUCT_SLOTS[i]] = product(entries.get(i), wallet);
        }
        slots[WALLET_SLOT] = walletIcon(wallet);
        slots[CLOSE_SLOT] = Items.icon(Material.BARRIER, 1, session.deps().msg().plain("shop.close"),
            List.of(), false);
        inventory.setContents(slots);
    }

    /**
     * The selected tab gets the highlight name color and a glint. Its lore text comes from a key
     * built from the lowercase constant name, such as shop.tab-weapons for WEAPONS. The switch has
     * no default, so every Category constant needs a case.
     */
    private ItemStack tab(Category c, boolean selected) {
        Material icon = switch (c) {
            case BLOCKS -> TeamStyle.terracotta(owner.team().color());
            case WEAPONS -> Material.IRON_SWORD;
            case ARMOR -> Material.IRON_CHESTPLATE;
            case UTILITY -> Material.ENDER_PEARL;
            case UPGRADES -> Material.BEACON;
        };
        return Items.icon(icon, 1,
            Msg.parse((selected ? "<#ff7a1a>" : "<#f3ead8>") + "<b>" + c.displayName()),
            List.of(Msg.parse("<#a89d8b>" + session.deps().msg().raw(
                "shop.tab-" + c.name().toLowerCase()))), selected);
    }

    /**
     * Team-colored glass with an empty name and a hidden tooltip, used only as the underline below
     * the selected tab.
     */
    private ItemStack marker() {
        ItemStack it = new ItemStack(TeamStyle.glass(owner.team().color()));
        it.editMeta(m -> {
            m.displayName(Component.empty());
            m.setHideTooltip(true);
        });
        return it;
    }

    /**
     * One lore line per Resource constant, in enum order: the colored resource name followed by
     * the amount the wallet holds.
     */
    private ItemStack walletIcon(Wallet wallet) {
        List<Component> lore = new ArrayList<>();
        for (Resource r : Resource.values()) {
            lore.add(Msg.parse("<" + r.hex() + ">" + r.displayName() + "</" + r.hex() + "> <#f3ead8>" + wallet.get(r)));
        }
        return Items.icon(Material.COPPER_INGOT, 1, session.deps().msg().plain("shop.wallet"), lore, false);
    }

    /**
     * Builds one product icon. Name, icon and amount come from the entry by default, and the
     * kind-specific branches override them. The last lore line is an action key chosen from
     * ownership, level and affordability.
     */
    private ItemStack product(Entry e, Wallet wallet) {
        Msg msg = session.deps().msg();
        List<Component> lore = new ArrayList<>();
        for (String line : e.lore()) {
            lore.add(Msg.parse("<#a89d8b>" + line));
        }
        Component name = Msg.parse("<#f3ead8><b>" + e.name());
        Material icon;
        int amount = e.amount();
        boolean glint = false;
        String action;
        // For upgrades this is the team's next rung. At max level priceOf returns FREE, and the
        // isFree check below then leaves out the price lines.
        Price price = shop.priceOf(e, owner);
        switch (e.kind()) {
            case ARMOR -> {
                // The icon name is the tier prefix plus _CHESTPLATE, so a prefix such as IRON
                // gives IRON_CHESTPLATE. valueOf throws IllegalArgumentException if no such
                // material exists.
                icon = Material.valueOf(e.tier().materialPrefix() + "_CHESTPLATE");
                // Owned means the tier would not improve the player's current armor (equal or
                // lower). Owned tiers glint and show the owned label instead of a price check.
                boolean owned = !e.tier().improves(owner.armor());
                action = owned ? "shop.action-owned" : afford(wallet, price, "shop.action-buy");
                glint = owned;
            }
            case UPGRADE -> {
                TeamUpgrades up = owner.team().upgrades();
                // Throws NoSuchElementException if the team has no track for this upgrade kind.
                UpgradeTrack track = up.track(e.upgrade()).orElseThrow();
                int level = up.level(e.upgrade());
                icon = upgradeIcon(e.upgrade());
                name = Msg.parse("<#f3ead8><b>" + track.displayName()
                    + " <#ffd23f>" + level + "/" + track.maxLevel());
                // Upgrade icons always show a single item, whatever amount the entry carries.
                amount = 1;
                // At level 2 of max 2 the label is max; at 1 of 2 it is upgrade or missing,
                // depending on the wallet. Any level above zero glints.
                action = level >= track.maxLevel() ? "shop.action-max"
                    : afford(wallet, price, "shop.action-upgrade");
                glint = level > 0;
            }
            default -> {
                Material m = ShopService.materialOf(e, owner);
                // Unknown item materials show as a barrier; buying one returns UNAVAILABLE in the
                // service.
                icon = m == null ? Material.BARRIER : m;
                action = afford(wallet, price, "shop.action-buy");
            }
        }
        if (!price.isFree()) {
            lore.add(Component.empty());
            lore.addAll(shop.priceLines(price, wallet));
        }
        lore.add(Component.empty());
        lore.add(msg.plain(action));
        return Items.icon(icon, amount, name, lore, glint);
    }

    /**
     * A switch expression without a default, so adding an UpgradeKind constant requires a case
     * here.
     */
    private static Material upgradeIcon(UpgradeKind kind) {
        return switch (kind) {
            case PLATING -> Material.ANVIL;
            case FORGE -> Material.BLAST_FURNACE;
            case HASTE -> Material.GOLDEN_PICKAXE;
            case TRAP -> Material.TRIPWIRE_HOOK;
        };
    }

    /**
     * Returns the given key when the wallet covers the price, otherwise the shared
     * missing-resources key.
     */
    private static String afford(Wallet wallet, Price price, String ok) {
        return wallet.canAfford(price) ? ok : "shop.action-missing";
    }
}
