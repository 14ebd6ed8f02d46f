/*
 * Turns the admin subcommands status, reload and maintenance into calls on a plugin-supplied
 * Actions object and answers the sender with Texts message keys. A missing, unknown or malformed
 * subcommand gets the usage message. Tab completion offers the subcommands, then on/off after
 * maintenance. Unlike the player commands, use needs an explicit grant of the admin node.
 */
package link.systemlukas.arenanet.proxy.command;

import com.velocitypowered.api.command.CommandSource;
import com.velocitypowered.api.command.SimpleCommand;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import link.systemlukas.arenanet.proxy.text.Texts;

/** Admin command: {@code status|reload|maintenance}. Requires {@code arenanet.admin}. */
public final class AdminCommand implements SimpleCommand {

    /** The plugin-side actions this command drives. */
    public interface Actions {
        /**
         * Returns the problems found while reloading; execute treats an empty list as success.
         */
        List<String> reload();
        /**
         * When turning maintenance off, execute always passes an empty reason.
         */
        void setMaintenance(boolean on, String reason);
        String defaultMaintenanceReason();
        void status(CommandSource source);
    }

    private final Actions actions;
    private final Texts texts;

    public AdminCommand(Actions actions, Texts texts) {
        this.actions = actions;
        this.texts = texts;
    }

    @Override
    public void execute(Invocation inv) {
        CommandSource source = inv.source();
        String[] args = inv.arguments();
        if (args.length == 0) {
            source.sendMessage(texts.chat("admin.usage"));
            return;
        }
        // Matching uses Locale.ROOT, so "RELOAD" or "Status" work the same under any default
        // locale.
        switch (args[0].toLowerCase(Locale.ROOT)) {
            case "status" -> actions.status(source);
            case "reload" -> {
                List<String> problems = actions.reload();
                if (problems.isEmpty()) {
                    source.sendMessage(texts.chat("admin.reload-ok"));
                } else {
                    source.sendMessage(texts.chat("admin.reload-failed"));
                    // Each problem goes out as its own plain line, filling the "problem"
                    // placeholder.
                    problems.forEach(p -> source.sendMessage(texts.plain("admin.reload-problem", "problem", p)));
                }
            }
            case "maintenance" -> {
                // The second word must be on or off in any case; anything else, or nothing, shows
                // usage.
                if (args.length < 2 || !(args[1].equalsIgnoreCase("on") || args[1].equalsIgnoreCase("off"))) {
                    source.sendMessage(texts.chat("admin.usage"));
                    return;
                }
                boolean on = args[1].equalsIgnoreCase("on");
                // Remaining words are rejoined with single spaces, so "maintenance on back in 10
                // min" yields the reason "back in 10 min".
                String reason = args.length > 2
                        ? String.join(" ", Arrays.copyOfRange(args, 2, args.length))
                        : actions.defaultMaintenanceReason();
                actions.setMaintenance(on, on ? reason : "");
                source.sendMessage(texts.chat(on ? "admin.maintenance-set-on" : "admin.maintenance-set-off"));
            }
            default -> source.sendMessage(texts.chat("admin.usage"));
        }
    }

    @Override
    public List<String> suggest(Invocation inv) {
        String[] args = inv.arguments();
        // An empty prefix lists all three subcommands; "ma" narrows them to maintenance.
        if (args.length <= 1) {
            return QueueCommand.filter(List.of("status", "reload", "maintenance"),
                    args.length == 0 ? "" : args[0]);
        }
        if (args.length == 2 && args[0].equalsIgnoreCase("maintenance")) {
            return QueueCommand.filter(List.of("on", "off"), args[1]);
        }
        return List.of();
    }

    @Override
    public boolean hasPermission(Invocation inv) {
        // An undefined permission counts as denied here, so the admin node must be set to true.
        return Perms.granted(inv.source(), Perms.ADMIN);
    }
}
