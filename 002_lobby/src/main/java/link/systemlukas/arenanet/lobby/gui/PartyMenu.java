/*
 * Shows the viewer's party in a three-row inventory built from the network snapshot, and turns
 * each button into a gateway command. render reads the snapshot once, works out whether the viewer
 * leads the party, then places the summary, four member heads, invite, leave, disband and back
 * buttons between border() and fillRest(). Only a leader looking at another member's head gets a
 * click handler: right or shift-right kicks, any other click promotes. Each command goes through
 * run, which reports the gateway's result in chat and with a sound cue.
 */
package link.systemlukas.arenanet.lobby.gui;

import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import link.systemlukas.arenanet.lobby.config.MessageBook;
import link.systemlukas.arenanet.lobby.data.CommandGateway;
import link.systemlukas.arenanet.lobby.data.NetworkSnapshot;
import link.systemlukas.arenanet.lobby.data.PartyInfo;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;

/**
 * The party manager: the current party's members and state, inviting, leaving, and the leader-only management (promote, kick, disband).
 * Every button is a gateway command and this menu never mutates the party locally.
 */
final class PartyMenu extends Menu {

	/**
	 * The length of this array is also the "max" shown in the summary, so adding a slot raises the
	 * displayed party limit as well.
	 */
	private static final int[] MEMBER_SLOTS = {10, 11, 12, 13};
	private static final int SUMMARY_SLOT = 4;
	private static final int INVITE_SLOT = 14;
	private static final int LEAVE_SLOT = 15;
	private static final int DISBAND_SLOT = 16;
	private static final int BACK_SLOT = 22;

	private final Menus menus;

	PartyMenu(Player viewer, Menus menus) {
		super(viewer, 3, menus.settings.messages().line("party.title"));
		this.menus = menus;
	}

	@Override
	public boolean live() {
		return true;
	}

	@Override
	protected void render() {
		MessageBook msg = menus.settings.messages();
		NetworkSnapshot snap = menus.snapshot.get();
		PartyInfo party = snap.partyOf(viewer.getUniqueId());
		// False when the viewer has no party; this one flag gates both the disband button and the
		// kick/promote handlers on member heads.
		boolean leader = party != null && party.isLeader(viewer.getUniqueId());
		border();

		// Summary: the viewer's own party at a glance.
		int size = party == null ? 1 : party.members().size();
		set(SUMMARY_SLOT, ItemBuilder.of(Material.WHITE_BANNER)
				.name(msg.line("party.summary-name"))
				.lore(msg.lines(party == null ? "party.summary-none" : "party.summary-lore",
						Placeholder.unparsed("size", String.valueOf(size)),
						Placeholder.unparsed("max", String.valueOf(MEMBER_SLOTS.length)),
						Placeholder.unparsed("leader", party == null ? viewer.getName() : PlayerNames.of(party.leader()))))
				.build());

		// Member slots: the viewer alone when not in a party, one open pane per free slot.
		List<UUID> members = party == null ? List.of(viewer.getUniqueId()) : party.members();
		// Members past the fourth are not shown. A party of two fills slots 10 and 11 with heads
		// and turns 12 and 13 into lime invite panes.
		for (int i = 0; i < MEMBER_SLOTS.length; i++) {
			if (i < members.size()) {
				renderMember(MEMBER_SLOTS[i], members.get(i), party, leader, msg);
			} else {
				set(MEMBER_SLOTS[i],
						ItemBuilder.of(Material.LIME_STAINED_GLASS_PANE)
								.name(msg.line("party.open-slot-name"))
								.lore(msg.lines("party.open-slot-lore"))
								.build(),
						(p, c) -> invite(p, msg));
			}
		}

		// Management line.
		set(INVITE_SLOT, ItemBuilder.of(Material.WRITABLE_BOOK)
				.name(msg.line("party.invite-name"))
				.lore(msg.lines("party.invite-lore"))
				.build(), (p, c) -> invite(p, msg));
		// Without a party there is nothing to leave, so the slot is left for fillRest.
		if (party != null) {
			set(LEAVE_SLOT, ItemBuilder.of(Material.OAK_DOOR)
					.name(msg.line("party.leave-name"))
					.lore(msg.lines("party.leave-lore"))
					.build(), (p, c) -> run(p, msg, g -> menus.gateway.partyLeave(p.getUniqueId(), g), "party.left"));
		}
		// Needs a leader with at least one other member; a solo viewer gets the one-entry list,
		// and leader is false then anyway.
		if (leader && members.size() > 1) {
			set(DISBAND_SLOT, ItemBuilder.of(Material.TNT)
					.name(msg.line("party.disband-name"))
					.lore(msg.lines("party.disband-lore"))
					.build(), (p, c) -> run(p, msg, g -> menus.gateway.partyDisband(p.getUniqueId(), g), "party.disbanded"));
		}
		set(BACK_SLOT, ItemBuilder.of(Material.ARROW).name(msg.line("common.back")).build(), (p, c) -> menus.openSelector(p));
		fillRest();
	}

	private void renderMember(int slot, UUID member, PartyInfo party, boolean viewerIsLeader, MessageBook msg) {
		String name = PlayerNames.of(member);
		// isLeader is about the member on this head, while viewerIsLeader is about the person
		// looking at the menu.
		boolean isLeader = party != null && party.isLeader(member);
		boolean self = member.equals(viewer.getUniqueId());
		String nameKey = isLeader ? "party.member-leader" : "party.member";
		// Lore is chosen in order: leader, then self, then manage when the viewer leads, else
		// plain. A leader looking at their own head gets the leader lore, not the self lore.
		List<Component> lore = msg.lines(
				isLeader ? "party.member-leader-lore" : self ? "party.member-self-lore" : viewerIsLeader ? "party.member-manage-lore" : "party.member-lore");
		ItemBuilder b = ItemBuilder.of(Material.PLAYER_HEAD)
				.skull(member, name)
				.name(msg.line(nameKey, Placeholder.unparsed("player", name)))
				.lore(lore);
		// A leader's own head falls to the else branch and has no handler, so a leader cannot kick
		// or promote themselves from here.
		if (viewerIsLeader && !self) {
			set(slot, b.build(), (p, click) -> {
				if (click == ClickType.RIGHT || click == ClickType.SHIFT_RIGHT) {
					// The gateway gets the member's display name from PlayerNames, not the UUID.
					run(p, msg, g -> menus.gateway.partyKick(p.getUniqueId(), name, g), "party.kicked");
				} else {
					run(p, msg, g -> menus.gateway.partyPromote(p.getUniqueId(), name, g), "party.promoted");
				}
			});
		} else {
			set(slot, b.build());
		}
	}

	/** Opens the player picker; the picker returns here itself when someone is invited or the picking is cancelled. */
	private void invite(Player p, MessageBook msg) {
		menus.openPicker(p, 0);
	}

	/** Runs a party command: answers with the ok line or the failure line in chat, then cues the result. */
	private void run(Player p, MessageBook msg, Consumer<Consumer<CommandGateway.Result>> action, String okKey) {
		// The action is handed this callback and passes it to the gateway method; the switch runs
		// only when the gateway reports a result.
		action.accept(result -> {
			switch (result) {
				case SENT -> {
					p.sendMessage(msg.chat(okKey));
					Ui.success(p);
				}
				// A rate-limited click gets only the deny cue, with no chat line. Every other
				// non-SENT result is reported with the queue.offline line.
				case RATE_LIMITED -> Ui.deny(p);
				default -> {
					p.sendMessage(msg.chat("queue.offline"));
					Ui.deny(p);
				}
			}
		});
	}

}
