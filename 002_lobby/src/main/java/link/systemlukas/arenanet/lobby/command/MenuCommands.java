/*
 * Routes several player commands to the matching Menus method, choosing by the registered command
 * name rather than by an argument; any name other than top, party or wardrobe opens the selector.
 * Only players are served. For top, the optional first argument picks a GameMode (DUO when absent)
 * and the optional second picks the peak or season ranking. Tab completion suggests values from
 * the same two sets.
 */
package link.systemlukas.arenanet.lobby.command;

import java.util.List;
import java.util.Locale;

import link.systemlukas.arenanet.lobby.config.Settings;
import link.systemlukas.arenanet.lobby.gui.Menus;
import link.systemlukas.arenanet.lobby.leaderboard.RankingView;
import link.systemlukas.arenanet.protocol.GameMode;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * Player-facing commands that open the lobby menus.
 */
public final class MenuCommands implements CommandExecutor, TabCompleter {

    private final Menus menus;
    private final Settings settings;

    public MenuCommands(Menus menus, Settings settings) {
        this.menus = menus;
        this.settings = settings;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player p)) {
            sender.sendMessage(settings.messages().chat("command.players-only"));
            return true;
        }
        switch (command.getName().toLowerCase(Locale.ROOT)) {
            case "top" -> {
                // No argument defaults to DUO, but an argument that matches no mode yields null
                // and ends with an error instead of falling back.
                GameMode mode = args.length > 0 ? GameMode.find(args[0]).orElse(null) : GameMode.DUO;
                if (mode == null) {
                    p.sendMessage(settings.messages().chat("command.unknown-mode"));
                    return true;
                }
                // Only "peak" (any case) selects PEAK; anything else, including a typo or a
                // missing argument, means SEASON.
                RankingView view = args.length > 1 && args[1].equalsIgnoreCase("peak")
                        ? RankingView.PEAK : RankingView.SEASON;
                menus.openTop(p, mode, view);
            }
            case "party" -> menus.openParty(p);
            case "wardrobe" -> menus.openWardrobe(p);
            // Catches every other command name this executor is registered under.
            default -> menus.openSelector(p);
        }
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (command.getName().equalsIgnoreCase("top")) {
            if (args.length == 1) {
                // Suggests the ids in GameMode.ALL that start with the lowercased typed prefix.
                return GameMode.ALL.stream().map(GameMode::id)
                        .filter(s -> s.startsWith(args[0].toLowerCase(Locale.ROOT))).toList();
            }
            if (args.length == 2) {
                // e.g. typing "p" suggests only peak.
                return List.of("season", "peak").stream()
                        .filter(s -> s.startsWith(args[1].toLowerCase(Locale.ROOT))).toList();
            }
        }
        return List.of();
    }
}
