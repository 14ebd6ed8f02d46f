package link.systemlukas.arenanet.lobby.gui;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import link.systemlukas.arenanet.lobby.config.MessageBook;
import link.systemlukas.arenanet.lobby.data.PartyInfo;

import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;

/**
 * Picks an online player of this server, other than the viewer and the viewer's party members, and sends them a party invite.
 */
final class PlayerPickerMenu extends Menu {

	private static final int PER_PAGE = 28; // 4 rows of 7 inside the border
	private static final int PREV = 45;
	private static final int BACK = 49;
	private static final int NEXT = 53;

	private final Menus menus;
	private final int page;

	/** Creates a picker session for the viewer, starting at {@code page}. */
	PlayerPickerMenu(Player viewer, Menus menus, int page) {
		super(viewer, 6, menus.settings.messages().line("picker.title"));
		this.menus = menus;
		// A negative page is raised to 0.
		this.page = Math.max(0, page);
	}

	@Override
	protected void render() {
		MessageBook msg = menus.settings.messages();
		PartyInfo party = menus.snapshot.get().partyOf(viewer.getUniqueId());
		List<Player> candidates = new ArrayList<>();
		for (Player p : Bukkit.getOnlinePlayers()) {
			boolean inParty = party != null && party.members().contains(p.getUniqueId());
			if (!p.equals(viewer) && !inParty) candidates.add(p);
		}
		// Sorted case-insensitively so page contents stay stable while the same players are
		// online.
		candidates.sort(Comparator.comparing(Player::getName, String.CASE_INSENSITIVE_ORDER));

		// Ceiling division with at least one page: 0 or 28 candidates give 1 page, 29 give 2.
		int pages = Math.max(1, (candidates.size() + PER_PAGE - 1) / PER_PAGE);
		// Clamps a page that no longer exists, e.g. page 3 with 2 pages shows the second, when
		// players have left.
		int current = Math.min(page, pages - 1);

		border();
		int shown = 0;
		for (int i = current * PER_PAGE; i < Math.min(candidates.size(), (current + 1) * PER_PAGE); i++) {
			Player target = candidates.get(i);
			// Grid slot: second row on, seven wide; a full page never touches the border columns.
			int slot = 10 + (shown / 7) * 9 + (shown % 7);
			set(slot, ItemBuilder.of(Material.PLAYER_HEAD)
					.skull(target.getUniqueId(), target.getName())
					.name(msg.line("picker.player", Placeholder.unparsed("player", target.getName())))
					.lore(msg.lines("picker.player-lore"))
					.build(), (p, click) -> invite(p, target.getName(), msg));
			shown++;
		}
		// Slot 22 sits inside the grid, which is empty whenever there are no candidates.
		if (candidates.isEmpty()) {
			set(22, ItemBuilder.of(Material.BARRIER)
					.name(msg.line("picker.empty-name"))
					.lore(msg.lines("picker.empty-lore"))
					.build());
		}

		if (current > 0) set(PREV, ItemBuilder.of(Material.ARROW).name(msg.line("common.previous")).build(), (p, click) -> menus.openPicker(p, current - 1));
		if (current < pages - 1)
			set(NEXT, ItemBuilder.of(Material.ARROW).name(msg.line("common.next")).build(), (p, click) -> menus.openPicker(p, current + 1));
		set(BACK, ItemBuilder.of(Material.OAK_DOOR).name(msg.line("common.back")).build(), (p, click) -> menus.openParty(p));
		fillRest();
	}

	/** Sends the invite for {@code name}, confirming in chat and returning to the party menu on success. */
	private void invite(Player p, String name, MessageBook msg) {
		menus.gateway.partyInvite(p.getUniqueId(), name, result -> {
			switch (result) {
				case SENT -> {
					p.sendMessage(msg.chat("party.invite-sent", Placeholder.unparsed("player", name)));
					Ui.success(p);
					// Only a sent invite returns to the party menu; on failure the picker stays
					// open.
					menus.openParty(p);
				}
				case RATE_LIMITED -> Ui.deny(p);
				default -> {
					p.sendMessage(msg.chat("queue.offline"));
					Ui.deny(p);
				}
			}
		});
	}

}
