/*
 * Gathers the lobby's shared services into one object that every menu is handed, and opens each
 * menu only after a permission check. Each entry point builds a fresh menu instance for the player
 * and calls open on it. When the node is missing, allowed sends the no-permission chat line, plays
 * the deny cue and nothing opens. The party menu and the player picker share one node, so a player
 * who can manage a party can always reach the picker too.
 */
package link.systemlukas.arenanet.lobby.gui;

import java.util.function.Supplier;

import link.systemlukas.arenanet.lobby.config.Settings;
import link.systemlukas.arenanet.lobby.cosmetics.CosmeticService;
import link.systemlukas.arenanet.lobby.data.CommandGateway;
import link.systemlukas.arenanet.lobby.data.NetworkSnapshot;
import link.systemlukas.arenanet.lobby.data.QueueTracker;
import link.systemlukas.arenanet.lobby.gate.DailyRewardGate;
import link.systemlukas.arenanet.lobby.gate.StreakRewardsHook;
import link.systemlukas.arenanet.lobby.leaderboard.LeaderboardService;
import link.systemlukas.arenanet.lobby.leaderboard.RankingView;
import link.systemlukas.arenanet.protocol.GameMode;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * The lobby menus: one inventory per task (selector, party, player picker, top, wardrobe) over shared services. Each entry point checks the
 * menu's permission before opening it.
 */
public final class Menus {

	/**
	 * Package-private so menus in this package read the services straight off this object, for
	 * example menus.gateway for party commands and menus.snapshot for the current network state.
	 */
	final Plugin plugin;
	final Settings settings;
	/**
	 * A supplier rather than a value: each get returns whatever snapshot is current, so a menu
	 * that calls it on every render shows fresh party data.
	 */
	final Supplier<NetworkSnapshot> snapshot;
	final QueueTracker queues;
	final CommandGateway gateway;
	final DailyRewardGate gate;
	final StreakRewardsHook streakRewards;
	final LeaderboardService leaderboard;
	final CosmeticService cosmetics;

	public Menus(Plugin plugin, Settings settings, Supplier<NetworkSnapshot> snapshot, QueueTracker queues, CommandGateway gateway, DailyRewardGate gate, StreakRewardsHook streakRewards, LeaderboardService leaderboard, CosmeticService cosmetics) {
		this.plugin = plugin;
		this.settings = settings;
		this.snapshot = snapshot;
		this.queues = queues;
		this.gateway = gateway;
		this.gate = gate;
		this.streakRewards = streakRewards;
		this.leaderboard = leaderboard;
		this.cosmetics = cosmetics;
	}

	/** Whether the viewer holds the node; otherwise sends the no-permission line and plays the deny cue. */
	private boolean allowed(Player p, String node) {
		// Checked at each open, not cached, so a node revoked while online takes effect on the
		// next click.
		if (p.hasPermission(node)) return true;
		p.sendMessage(settings.messages().chat("command.no-permission"));
		Ui.deny(p);
		return false;
	}

	// ---- entry points ----

	public void openSelector(Player p) {
		if (allowed(p, "arenanet.lobby.play")) new SelectorMenu(p, this).open();
	}

	public void openParty(Player p) {
		if (allowed(p, "arenanet.lobby.party")) new PartyMenu(p, this).open();
	}

	/**
	 * The page passes through unchecked here; PlayerPickerMenu clamps a negative page to 0 and too
	 * high a page to its last one.
	 */
	public void openPicker(Player p, int page) {
		if (allowed(p, "arenanet.lobby.party")) new PlayerPickerMenu(p, this, page).open();
	}

	public void openTop(Player p, GameMode mode, RankingView view) {
		if (allowed(p, "arenanet.lobby.top")) new TopMenu(p, this, mode, view).open();
	}

	public void openWardrobe(Player p) {
		if (allowed(p, "arenanet.lobby.wardrobe")) new WardrobeMenu(p, this).open();
	}

}
