/*
 * Lets a player join a queue for a game mode, leave it or check their status, each time passing
 * their UUID to QueueService. The mode is looked up by id and an unknown or missing one gets a
 * reply listing every valid id. Its static filter does prefix completion for this and the other
 * command classes.
 */
package link.systemlukas.arenanet.proxy.command;

import com.velocitypowered.api.command.CommandSource;
import com.velocitypowered.api.command.SimpleCommand;
import com.velocitypowered.api.proxy.Player;

import java.util.List;
import java.util.Locale;
import java.util.Optional;

import link.systemlukas.arenanet.protocol.GameMode;
import link.systemlukas.arenanet.proxy.queue.QueueService;
import link.systemlukas.arenanet.proxy.text.Texts;

/** Queue command: {@code join|leave|status}. */
public final class QueueCommand implements SimpleCommand {

    private final QueueService queue;
    private final Texts texts;

    public QueueCommand(QueueService queue, Texts texts) {
        this.queue = queue;
        this.texts = texts;
    }

    @Override
    public void execute(Invocation inv) {
        CommandSource source = inv.source();
        // Queue entries are per player UUID, so non-player sources only get usage.
        if (!(source instanceof Player player)) {
            source.sendMessage(texts.chat("queue.usage"));
            return;
        }
        String[] args = inv.arguments();
        if (args.length == 0) {
            player.sendMessage(texts.chat("queue.usage"));
            return;
        }
        switch (args[0].toLowerCase(Locale.ROOT)) {
            case "join" -> {
                // A missing mode argument is handled like an unknown one, via an empty Optional.
                var mode = args.length >= 2 ? GameMode.find(args[1]) : Optional.<GameMode>empty();
                if (mode.isEmpty()) {
                    // The reply lists every mode id, separated by commas.
                    player.sendMessage(texts.chat("queue.unknown-mode",
                            "modes", String.join(", ", GameMode.ALL.stream().map(GameMode::id).toList())));
                    return;
                }
                queue.join(player.getUniqueId(), mode.get());
            }
            case "leave" -> queue.leave(player.getUniqueId());
            case "status" -> queue.status(player.getUniqueId());
            default -> player.sendMessage(texts.chat("queue.usage"));
        }
    }

    @Override
    public List<String> suggest(Invocation inv) {
        String[] args = inv.arguments();
        if (args.length <= 1) {
            // With nothing typed the prefix is "", which matches all three subcommands.
            return filter(List.of("join", "leave", "status"), args.length == 0 ? "" : args[0]);
        }
        if (args.length == 2 && args[0].equalsIgnoreCase("join")) {
            // Completion for join lists mode ids from GameMode.ALL, the same source as the error
            // reply.
            return filter(GameMode.ALL.stream().map(GameMode::id).toList(), args[1]);
        }
        return List.of();
    }

    /** Options starting with the prefix, case-insensitively. */
    static List<String> filter(List<String> options, String prefix) {
        // Both sides are lowercased with Locale.ROOT, so the prefix "JO" matches "join" and an
        // empty prefix keeps every option in order.
        String p = prefix.toLowerCase(Locale.ROOT);
        return options.stream().filter(o -> o.toLowerCase(Locale.ROOT).startsWith(p)).toList();
    }

    @Override
    public boolean hasPermission(Invocation inv) {
        // Allowed unless the queue node is explicitly set to false.
        return Perms.allowedByDefault(inv.source(), Perms.QUEUE);
    }
}
