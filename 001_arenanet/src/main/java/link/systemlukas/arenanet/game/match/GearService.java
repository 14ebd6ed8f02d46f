package link.systemlukas.arenanet.game.match;

import java.util.List;

import link.systemlukas.arenanet.game.economy.ArmorTier;
import link.systemlukas.arenanet.game.item.Items;
import link.systemlukas.arenanet.game.kit.Kit;
import link.systemlukas.arenanet.game.text.Msg;

import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.attribute.Attribute;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.LeatherArmorMeta;
import org.bukkit.potion.PotionEffect;

/**
 * The loadout every player runs: a starter sword, their team-tinted armor tier, and the kit
 * ability on hotslot nine.
 *
 * Armor refresh ({@link #applyArmor}) fixes only the four equipment slots. {@link #prepareForMatch}
 * clears the inventory and places the starter sword only when no sword is held, so gear players
 * rearranged survives later calls. The ability sits on hotslot nine.
 */
public final class GearService {

    private final MatchSession session;

    public GearService(MatchSession session) {
        this.session = session;
    }

    /** Gear state for a match: survival, full health, sword if none is held, armor, ability. */
    public void prepareForMatch(Player p, PlayerState ps) {
        p.setGameMode(GameMode.SURVIVAL);
        p.setAllowFlight(false);
        p.setFlying(false);
        p.setInvulnerable(false);
        p.setHealth(p.getAttribute(Attribute.MAX_HEALTH).getValue());
        p.setFoodLevel(20);
        p.setSaturation(20f);
        p.setFireTicks(0);
        p.setFallDistance(0f);
        for (PotionEffect e : p.getActivePotionEffects()) p.removePotionEffect(e.getType());

        PlayerInventory inv = p.getInventory();
        // Only swords count: a held sword that is not a resource item keeps the whole inventory,
        // and anything else, such as blocks or ability items, is wiped on a fresh start.
        boolean fresh = !hasAnyGear(inv);
        if (fresh) {
            inv.clear();
            inv.setItem(0, starterSword()); // only when no sword is held
        }
        // Slot 8 is rewritten on every call, so a kit change replaces the old ability item even
        // when the inventory is kept.
        inv.setItem(8, abilityItem(ps.kit()));
        applyArmor(p, ps);
        p.getInventory().setHeldItemSlot(0);
        // Cooldowns are keyed by material, so this clears any leftover cooldown on the kit's
        // ability material and makes it usable at once.
        p.setCooldown(abilityMaterial(ps.kit()), 0);
    }

    /** True if the inventory holds any sword-type item that is not a resource item. */
    private boolean hasAnyGear(PlayerInventory inv) {
        for (ItemStack it : inv.getContents()) {
            // Resource items are skipped even when their material ends in _SWORD.
            if (it == null || session.deps().items().resourceOf(it).isPresent()) continue;
            if (it.getType().name().endsWith("_SWORD")) return true;
        }
        return false;
    }

    /** Puts the current armor tier on the four equipment slots without touching the hotbar. */
    public void applyArmor(Player p, PlayerState ps) {
        PlayerInventory inv = p.getInventory();
        ArmorTier tier = ps.armor();
        inv.setHelmet(piece(tier, "HELMET", ps));
        inv.setChestplate(piece(tier, "CHESTPLATE", ps));
        inv.setLeggings(piece(tier, "LEGGINGS", ps));
        inv.setBoots(piece(tier, "BOOTS", ps));
    }

    private ItemStack piece(ArmorTier tier, String slot, PlayerState ps) {
        // The name is built from the tier prefix, e.g. a prefix of IRON and slot HELMET gives
        // IRON_HELMET. valueOf throws IllegalArgumentException if no such material exists.
        Material m = Material.valueOf(tier.materialPrefix() + "_" + slot);
        ItemStack it = new ItemStack(m);
        it.editMeta(meta -> {
            meta.setUnbreakable(true);
            meta.addItemFlags(ItemFlag.HIDE_UNBREAKABLE, ItemFlag.HIDE_ATTRIBUTES,
                    ItemFlag.HIDE_ADDITIONAL_TOOLTIP, ItemFlag.HIDE_DYE);
            // The slot is title-cased for display, e.g. CHESTPLATE becomes Chestplate.
            meta.displayName(Items.plain(Msg.parse(ps.team().color().tag()
                    + ps.team().color().displayName() + " " + tier.displayName() + " "
                    + slot.charAt(0) + slot.substring(1).toLowerCase())));
            // Only leather pieces take the team color; other tiers show the team only in the name.
            if (meta instanceof LeatherArmorMeta leather) {
                leather.setColor(TeamStyle.leather(ps.team().color()));
            }
        });
        return it;
    }

    private ItemStack starterSword() {
        ItemStack it = new ItemStack(Material.WOODEN_SWORD);
        it.editMeta(meta -> {
            meta.setUnbreakable(true);
            meta.addItemFlags(ItemFlag.HIDE_UNBREAKABLE, ItemFlag.HIDE_ATTRIBUTES);
            meta.displayName(Items.plain(Msg.parse("<#f3ead8>Starter blade")));
        });
        return it;
    }

    public static Material abilityMaterial(Kit kit) {
        // A switch expression over the enum with no default: adding a Kit constant without a case
        // here fails to compile.
        return switch (kit) {
            case BREACHER -> Material.FEATHER;
            case WARDEN -> Material.BRICK;
            case MENDER -> Material.GLISTERING_MELON_SLICE;
        };
    }

    /** The ability item: the kit's material, tagged as "ability". */
    public ItemStack abilityItem(Kit kit) {
        String ability = switch (kit) {
            case BREACHER -> "Surge";
            case WARDEN -> "Bulwark";
            case MENDER -> "Pulse";
        };
        return session.deps().items().tagged(abilityMaterial(kit), Items.TAG_ABILITY,
                Msg.parse("<#ff7a1a><b>" + ability + "</b> <#a89d8b>(" + kit.displayName() + ")"),
                List.of(Msg.parse("<#f3ead8>" + kit.active()),
                        Msg.parse("<#a89d8b>Cooldown " + kit.cooldownSeconds() + " s"),
                        Msg.parse("<#ff7a1a>Right-click to use")));
    }

    public void ensureSword(Player p) {
        PlayerInventory inv = p.getInventory();
        // addItem puts the sword in the first free slot, not slot 0. With a full inventory it is
        // returned as leftover and not given.
        if (!hasAnyGear(inv)) inv.addItem(starterSword());
    }
}
