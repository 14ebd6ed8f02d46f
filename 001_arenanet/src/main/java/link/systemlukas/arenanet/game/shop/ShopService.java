/*
 * Carries out shop purchases for one match session and supplies the price data the menu draws. buy
 * refuses outright unless the session is running and the player alive, then dispatches on entry
 * kind. All three paths test affordability with Purchase.pay and charge through the session bank's
 * take. Items are built by deliverable and materialOf, checked to fit after payment on a cloned
 * inventory, then added. Armor raises the player's tier and reapplies their gear. Upgrades advance
 * the team track and announce it to online teammates.
 */
package link.systemlukas.arenanet.game.shop;

import io.papermc.paper.registry.RegistryAccess;
import io.papermc.paper.registry.RegistryKey;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import link.systemlukas.arenanet.game.economy.Price;
import link.systemlukas.arenanet.game.economy.Purchase;
import link.systemlukas.arenanet.game.economy.Resource;
import link.systemlukas.arenanet.game.economy.ShopCatalog;
import link.systemlukas.arenanet.game.economy.ShopCatalog.Entry;
import link.systemlukas.arenanet.game.economy.TeamUpgrades;
import link.systemlukas.arenanet.game.economy.UpgradeKind;
import link.systemlukas.arenanet.game.economy.Wallet;
import link.systemlukas.arenanet.game.item.Items;
import link.systemlukas.arenanet.game.match.MatchSession;
import link.systemlukas.arenanet.game.match.PlayerState;
import link.systemlukas.arenanet.game.match.TeamStyle;
import link.systemlukas.arenanet.game.text.Msg;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

/**
 * Purchases against the team's shop: affordability, delivery, armor tiers and
 * the team upgrade tracks.
 */
public final class ShopService {

    /**
     * Returned to the menu, which turns each value into a cue and message.
     */
    public enum Result { BOUGHT, CANNOT_AFFORD, OWNED, MAX_LEVEL, NO_SPACE, UNAVAILABLE }

    private final MatchSession session;

    public ShopService(MatchSession session) {
        this.session = session;
    }

    public ShopCatalog catalog() {
        return session.deps().shop();
    }

    /** The live price of an entry for this player (the next upgrade rung is team-wide). */
    public Price priceOf(Entry e, PlayerState ps) {
        // Upgrade prices are team-wide and rise per level. A null next price means the track is
        // maxed, reported as FREE; other kinds use the catalog's fixed price.
        if (e.kind() == ShopCatalog.Kind.UPGRADE) {
            Price next = ps.team().upgrades().nextPrice(e.upgrade());
            return next == null ? Price.FREE : next;
        }
        return e.price();
    }

    public Result buy(Player player, PlayerState ps, Entry e) {
        if (!session.running() || !ps.alive()) {
            return Result.UNAVAILABLE;
        }
        // Exhaustive over Kind with no default, so a new kind requires a case here.
        return switch (e.kind()) {
            case ITEM -> buyItem(player, ps, e);
            case ARMOR -> buyArmor(player, ps, e);
            case UPGRADE -> buyUpgrade(player, ps, e);
        };
    }

    /**
     * Order matters: build the stack, check funds, check space, and only then charge. An unknown
     * material, too few resources or a full inventory therefore costs nothing.
     */
    private Result buyItem(Player player, PlayerState ps, Entry e) {
        ItemStack stack = deliverable(e, ps);
        if (stack == null) {
            return Result.UNAVAILABLE;
        }
        Wallet wallet = session.bank().wallet(player.getInventory());
        // The pay result is only tested for emptiness here; resources are actually removed by
        // bank().take below.
        if (Purchase.pay(wallet, e.price()).isEmpty()) {
            return Result.CANNOT_AFFORD;
        }
        // The fit check includes the price, because paying can free a slot, for example when a
        // whole stack of a resource is spent.
        if (!fits(player.getInventory(), stack, e.price())) {
            return Result.NO_SPACE;
        }
        session.bank().take(player.getInventory(), e.price());
        try {
            // addItem returns the stacks it could not place, keyed by argument index.
            var leftover = player.getInventory().addItem(stack);
            // whatever does not fit after all drops at the player's feet
            leftover.values().forEach(extra -> player.getWorld().dropItem(player.getLocation(), extra));
        } catch (RuntimeException ex) {
            // refund the price if delivery failed
            session.bank().give(player, Purchase.refund(Wallet.EMPTY, e.price()));
            // Rethrown after the refund so the caller still sees the failure.
            throw ex;
        }
        return Result.BOUGHT;
    }

    private Result buyArmor(Player player, PlayerState ps, Entry e) {
        // An equal or lower tier counts as owned and is rejected before money is checked. No fit
        // check is made on this path.
        if (!e.tier().improves(ps.armor())) {
            return Result.OWNED;
        }
        Wallet wallet = session.bank().wallet(player.getInventory());
        if (Purchase.pay(wallet, e.price()).isEmpty()) {
            return Result.CANNOT_AFFORD;
        }
        session.bank().take(player.getInventory(), e.price());
        // The tier is stored before applyArmor runs, since the gear is re-equipped from the
        // updated player state.
        ps.upgradeArmor(e.tier());
        // re-apply the player's armor at the new tier
        session.gear().applyArmor(player, ps);
        return Result.BOUGHT;
    }

    private Result buyUpgrade(Player player, PlayerState ps, Entry e) {
        TeamUpgrades up = ps.team().upgrades();
        // Read before up.buy, because afterwards nextPrice would return the following rung; the
        // amount charged must be the rung just bought.
        Price price = up.nextPrice(e.upgrade());
        if (price == null) {
            return Result.MAX_LEVEL;
        }
        Wallet wallet = session.bank().wallet(player.getInventory());
        // The track decides affordability and advances the level; resources leave the inventory
        // only in the Bought case.
        var result = up.buy(e.upgrade(), wallet);
        return switch (result) {
            case TeamUpgrades.Result.Bought b -> {
                session.bank().take(player.getInventory(), price);
                announceUpgrade(player, ps, e.upgrade(), b.level());
                yield Result.BOUGHT;
            }
            case TeamUpgrades.Result.MaxLevel ignored -> Result.MAX_LEVEL;
            // Any other result, including null, is reported as cannot afford.
            case null, default -> Result.CANNOT_AFFORD;
        };
    }

    private void announceUpgrade(Player buyer, PlayerState ps, UpgradeKind kind, int level) {
        // Falls back to the kind's id when the team has no track for it. Teammates not online are
        // skipped; each online one gets the chat line and a beacon sound.
        String name = ps.team().upgrades().track(kind).map(t -> t.displayName()).orElse(kind.id());
        for (UUID id : ps.team().members()) {
            session.online(id).ifPresent(m -> {
                session.deps().msg().send(m, "chat.upgrade-bought",
                    Msg.playerName("player", ps.name(), ps.team().color()),
                    Msg.text("upgrade", name),
                    Msg.num("level", level));
                m.playSound(m.getLocation(), "block.beacon.power_select", 0.7f, 1.3f);
            });
        }
    }

    /**
     * Simulates on a 36-slot copy of the storage contents. Each stack is cloned so that taking the
     * price and adding the item never touch the player's real items. True only when addItem leaves
     * nothing over.
     */
    private boolean fits(PlayerInventory inv, ItemStack stack, Price price) {
        // simulate on a clone: remove the price, then see whether the item fits
        var copy = Bukkit.createInventory(null, 36);
        var storage = inv.getStorageContents();
        var clones = new ItemStack[storage.length];
        for (int i = 0; i < storage.length; i++) {
            clones[i] = storage[i] == null ? null : storage[i].clone();
        }
        copy.setContents(clones);
        session.bank().take(copy, price);
        return copy.addItem(stack.clone()).isEmpty();
    }

    /** The ready-to-hand stack the shop sells (team wool included), or null. */
    public ItemStack deliverable(Entry e, PlayerState ps) {
        Material m = materialOf(e, ps);
        if (m == null) {
            return null;
        }
        // The stack size is the entry's amount, for example a stack of 16 wool.
        ItemStack it = new ItemStack(m, e.amount());
        it.editMeta(meta -> {
            // weapons and tools bought in the shop never break
            String n = m.name();
            // Matches by material name, so any sword, axe or pickaxe plus the bow and shears is
            // made unbreakable, with that line hidden from the tooltip.
            boolean gear = n.endsWith("_SWORD") || n.endsWith("_AXE") || n.endsWith("_PICKAXE")
                || n.equals("BOW") || n.equals("SHEARS");
            if (gear) {
                meta.setUnbreakable(true);
                meta.addItemFlags(ItemFlag.HIDE_UNBREAKABLE);
            }
            // Enchant names are lowercased and looked up in the minecraft namespace, so SHARPNESS
            // becomes minecraft:sharpness. Unknown names are skipped without error. The true
            // argument allows levels above the enchantment's usual maximum.
            for (var en : e.enchants().entrySet()) {
                var ench = RegistryAccess.registryAccess()
                    .getRegistry(RegistryKey.ENCHANTMENT)
                    .get(NamespacedKey.minecraft(en.getKey().toLowerCase(Locale.ROOT)));
                if (ench != null) {
                    meta.addEnchant(ench, en.getValue(), true);
                }
            }
        });
        return it;
    }

    /** The material an item entry sells for the buying player's team, or null for non-items. */
    public static Material materialOf(Entry e, PlayerState ps) {
        if (e.kind() != ShopCatalog.Kind.ITEM) {
            return null;
        }
        // The three TEAM_ placeholders become the buying team's colored block. Any other name goes
        // through matchMaterial, which returns null for unknown names; buyItem turns that null
        // into UNAVAILABLE and the menu shows a barrier.
        return switch (e.material()) {
            case "TEAM_WOOL" -> TeamStyle.wool(ps.team().color());
            case "TEAM_GLASS" -> TeamStyle.glass(ps.team().color());
            case "TEAM_TERRACOTTA" -> TeamStyle.terracotta(ps.team().color());
            default -> Material.matchMaterial(e.material());
        };
    }

    /** The price as colored lore lines, with what the wallet lacks. */
    public List<Component> priceLines(Price price, Wallet wallet) {
        List<Component> out = new ArrayList<>();
        // One line per resource in the price. When the wallet holds less, the holding is appended:
        // with need 4 and have 1, the line ends with (you have 1) in the warning color.
        for (Resource r : price.parts()) {
            int need = price.get(r);
            int have = wallet.get(r);
            String line = "<" + r.hex() + ">" + need + " " + r.displayName() + "</" + r.hex() + ">";
            if (have < need) {
                line += " <#ef5350>(you have " + have + ")";
            }
            out.add(Msg.parse(line));
        }
        return out;
    }

    public Items items() {
        return session.deps().items();
    }
}
