/*
 * Dispatches the lobby admin command. The first argument, lowercased, picks a subcommand. Each
 * subcommand checks its own permission through allowed, then calls into the LobbyAdmin bridge and
 * replies with texts from the MessageBook. A missing or unknown argument falls through to the help
 * text. Tab completion offers only subcommands the sender holds permission for, plus the word
 * confirm after rebuild.
 */
package link.systemlukas.arenanet.lobby.command;

import java.util.List;
import java.util.Locale;

import link.systemlukas.arenanet.lobby.config.MessageBook;
import link.systemlukas.arenanet.lobby.config.Settings;

import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

public final class LobbyCommand implements CommandExecutor, TabCompleter {

    /**
     * Each name here is also the permission suffix checked in allowed, so "help" is only suggested
     * to senders holding arenanet.lobby.admin.help or the bare admin node.
     */
    private static final List<String> SUB = List.of(
            "help", "reload", "rebuild", "refresh", "status", "spawn");

    private final LobbyAdmin admin;
    private final Settings settings;

    public LobbyCommand(LobbyAdmin admin, Settings settings) {
        this.admin = admin;
        this.settings = settings;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        MessageBook msg = settings.messages();
        // No argument means help; lowercasing with Locale.ROOT lets e.g. RELOAD match whatever the
        // server's default locale is.
        String sub = args.length == 0 ? "help" : args[0].toLowerCase(Locale.ROOT);

        switch (sub) {
            case "reload" -> {
                if (!allowed(sender, "reload")) return deny(sender);
                List<String> errors = admin.reload();
                if (errors.isEmpty()) {
                    sender.sendMessage(msg.chat("admin.reloaded"));
                } else {
                    sender.sendMessage(msg.chat("admin.reload-failed",
                            Placeholder.unparsed("errors", String.valueOf(errors.size()))));
                    // At most twelve problems are listed while the header still reports the full
                    // count, e.g. 20 errors shows "20" followed by the first 12 lines.
                    errors.stream().limit(12).forEach(e -> sender.sendMessage(
                            msg.line("admin.error-line", Placeholder.unparsed("reason", e))));
                }
            }
            case "rebuild" -> {
                if (!allowed(sender, "rebuild")) return deny(sender);
                // A second argument "confirm" (any case) is required; without it only the warning
                // is sent and nothing is torn down.
                if (args.length < 2 || !args[1].equalsIgnoreCase("confirm")) {
                    sender.sendMessage(msg.chat("admin.rebuild-confirm"));
                    return true;
                }
                sender.sendMessage(msg.chat("admin.rebuilding"));
                // The reply is sent when the future completes, possibly long after onCommand has
                // returned; String.valueOf turns a null exception message into the text "null".
                admin.rebuild().whenComplete((v, err) -> sender.sendMessage(
                        err == null ? msg.chat("admin.rebuilt")
                                : msg.chat("admin.rebuild-failed",
                                Placeholder.unparsed("reason", String.valueOf(err.getMessage())))));
            }
            case "refresh" -> {
                if (!allowed(sender, "refresh")) return deny(sender);
                admin.refreshLeaderboards();
                sender.sendMessage(msg.chat("admin.refreshing"));
            }
            case "status" -> {
                if (!allowed(sender, "status")) return deny(sender);
                admin.status().forEach(sender::sendMessage);
            }
            case "spawn" -> {
                // The sender type is checked before permission, so a non-player gets the
                // players-only text even if it holds the node.
                if (!(sender instanceof Player p)) {
                    sender.sendMessage(msg.chat("command.players-only"));
                    return true;
                }
                if (!allowed(sender, "spawn")) return deny(sender);
                p.teleport(admin.spawn());
            }
            // Covers "help" and every unknown word, with no permission check.
            default -> msg.lines("admin.help").forEach(sender::sendMessage);
        }
        return true;
    }

    private boolean allowed(CommandSender sender, String node) {
        // The bare admin node grants every subcommand.
        return sender.hasPermission("arenanet.lobby.admin." + node)
                || sender.hasPermission("arenanet.lobby.admin");
    }

    /**
     * Always returns true so callers can write "return deny(sender)" and Bukkit does not also
     * print the command's usage text.
     */
    private boolean deny(CommandSender sender) {
        sender.sendMessage(settings.messages().chat("command.no-permission"));
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (args.length == 1) {
            return SUB.stream().filter(s -> s.startsWith(args[0].toLowerCase(Locale.ROOT))
                    && allowed(sender, s)).toList();
        }
        // Only rebuild has a second-argument suggestion, and it is not filtered by the typed text
        // or by permission.
        if (args.length == 2 && args[0].equalsIgnoreCase("rebuild")) return List.of("confirm");
        return List.of();
    }
}
