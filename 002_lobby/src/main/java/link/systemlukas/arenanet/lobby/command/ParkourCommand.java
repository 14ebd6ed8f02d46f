/*
 * Handles /parkour for players only. The first argument, lowercased and defaulting to start, picks
 * an action. Most actions first ask ParkourService.active for the sender's UUID, then start,
 * restart, jump to a checkpoint or leave the run. start and restart behave the same: they restart
 * a running course and start an idle one. top and best read records without needing a run, and
 * unknown words print a usage line built from SUB.
 */
package link.systemlukas.arenanet.lobby.command;

import java.util.List;
import java.util.Locale;

import link.systemlukas.arenanet.lobby.config.MessageBook;
import link.systemlukas.arenanet.lobby.config.Settings;
import link.systemlukas.arenanet.lobby.gui.PlayerNames;
import link.systemlukas.arenanet.lobby.parkour.ParkourService;
import link.systemlukas.arenanet.lobby.util.TimeFormat;

import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * {@code /parkour}: start, checkpoint, restart, leave, top and best.
 */
public final class ParkourCommand implements CommandExecutor, TabCompleter {

    /**
     * Drives both the usage line and tab completion; "stop" works as an alias of leave but is not
     * in this list, so it is never suggested or shown in usage.
     */
    private static final List<String> SUB = List.of("start", "checkpoint", "restart", "leave", "top", "best");

    private final ParkourService parkour;
    private final Settings settings;

    public ParkourCommand(ParkourService parkour, Settings settings) {
        this.parkour = parkour;
        this.settings = settings;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        MessageBook msg = settings.messages();
        if (!(sender instanceof Player p)) {
            sender.sendMessage(msg.chat("command.players-only"));
            return true;
        }
        String sub = args.length == 0 ? "start" : args[0].toLowerCase(Locale.ROOT);
        switch (sub) {
            case "start" -> {
                if (parkour.active(p.getUniqueId())) {
                    parkour.restart(p);
                } else {
                    parkour.start(p);
                }
            }
            case "checkpoint" -> {
                if (parkour.active(p.getUniqueId())) parkour.toCheckpoint(p);
                else p.sendMessage(msg.chat("parkour.not-running"));
            }
            case "restart" -> {
                if (parkour.active(p.getUniqueId())) parkour.restart(p);
                else parkour.start(p);
            }
            case "leave", "stop" -> {
                // Passes true and the "parkour.left" message key to leave; a player with no run
                // gets the not-running reply instead.
                if (parkour.active(p.getUniqueId())) parkour.leave(p, true, "parkour.left");
                else p.sendMessage(msg.chat("parkour.not-running"));
            }
            // Shows the five best entries, with names resolved through PlayerNames.
            case "top" -> parkour.showTop(p, 5, PlayerNames::of);
            case "best" -> {
                // A best of zero or below counts as no record and shows best-none.
                long best = parkour.bestOf(p.getUniqueId());
                p.sendMessage(best > 0
                        ? msg.chat("parkour.best", Placeholder.unparsed("best", TimeFormat.stopwatch(best)))
                        : msg.chat("parkour.best-none"));
            }
            // e.g. fills the label placeholder with "/parkour
            // [start|checkpoint|restart|leave|top|best]".
            default -> p.sendMessage(msg.chat("command.usage",
                    Placeholder.unparsed("label", "/parkour [" + String.join("|", SUB) + "]")));
        }
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (args.length == 1) {
            // Prefix match on the lowercased input, e.g. "re" suggests only restart.
            return SUB.stream().filter(s -> s.startsWith(args[0].toLowerCase(Locale.ROOT))).toList();
        }
        return List.of();
    }
}
