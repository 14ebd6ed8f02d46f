package link.systemlukas.arenanet.lobby.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.persistence.PersistentDataType;

/** Fluent builder for {@link ItemStack}s: display name and lore, presentation marks (glow, item model) and persistent-data tagging. */
public final class ItemBuilder {

	private final ItemStack stack;
	private final ItemMeta meta;

	private ItemBuilder(Material material) {
		// Materials that are not items fall back to PAPER so a stack is always built.
		this.stack = new ItemStack(material.isItem() ? material : Material.PAPER);
		// Edits go to this meta and reach the stack only when build writes it back.
		this.meta = stack.getItemMeta();
		// Every item flag is hidden by default.
		meta.addItemFlags(ItemFlag.values());
	}

	/** Start building with the given material. */
	public static ItemBuilder of(Material material) {
		return new ItemBuilder(material);
	}

	/** A fresh grey filler pane with an empty name and hidden tooltip; every call returns its own instance. */
	public static ItemStack border() {
		return ItemBuilder.of(Material.GRAY_STAINED_GLASS_PANE).name(Component.empty()).hideTooltip().build();
	}

	/** Sets the display name. Italics default off (vanilla items default to italic). */
	public ItemBuilder name(Component name) {
		meta.displayName(name.decorationIfAbsent(TextDecoration.ITALIC, TextDecoration.State.FALSE));
		return this;
	}

	/** Sets the lore lines. Italics default off (vanilla items default to italic). */
	public ItemBuilder lore(List<Component> lines) {
		List<Component> out = new ArrayList<>(lines.size());
		// decorationIfAbsent keeps an italic state the caller set explicitly and only defaults the
		// rest.
		for (Component c : lines) out.add(c.decorationIfAbsent(TextDecoration.ITALIC, TextDecoration.State.FALSE));
		meta.lore(out);
		return this;
	}

	/** Sets the stack amount, clamped to 1-64 (a 0 stack would be treated as empty). */
	public ItemBuilder amount(int amount) {
		// For example, 0 becomes 1, 100 becomes 64 and 5 stays 5.
		stack.setAmount(Math.max(1, Math.min(64, amount)));
		return this;
	}

	/** Force-enables the enchantment glint. */
	public ItemBuilder glow() {
		meta.setEnchantmentGlintOverride(true);
		return this;
	}

	/** Hides the whole item tooltip. */
	public ItemBuilder hideTooltip() {
		meta.setHideTooltip(true);
		return this;
	}

	/** Applies an item model key (e.g. a resource-pack model), no-op for null, blank or invalid values. */
	public ItemBuilder model(String key) {
		if (key == null || key.isBlank()) return this;
		// fromString returns null for an invalid key, which makes this a no-op.
		NamespacedKey k = NamespacedKey.fromString(key);
		if (k != null) meta.setItemModel(k);
		return this;
	}

	/** Stamps a persistent-data string tag. */
	public ItemBuilder tag(NamespacedKey key, String value) {
		meta.getPersistentDataContainer().set(key, PersistentDataType.STRING, value);
		return this;
	}

	/** Sets the player-head owner, using the online player's profile when available. */
	public ItemBuilder skull(UUID owner, String name) {
		if (meta instanceof SkullMeta skull) {
			Player online = Bukkit.getPlayer(owner);
			// An online player's own profile is used; otherwise a profile is created from the
			// given UUID and name.
			skull.setPlayerProfile(online != null ? online.getPlayerProfile() : Bukkit.createProfile(owner, name));
		}
		return this;
	}

	/** Finalises and returns the {@link ItemStack}. */
	public ItemStack build() {
		// Returns the builder's own stack, not a copy. border stays fresh only because it starts a
		// new builder on every call.
		stack.setItemMeta(meta);
		return stack;
	}
}
