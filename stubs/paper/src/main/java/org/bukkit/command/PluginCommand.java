// Stand-in: a command a plugin declares in its plugin.yml.
package org.bukkit.command;

import java.util.List;

import org.bukkit.plugin.Plugin;

public class PluginCommand extends Command {
    private final Plugin owner;
    private CommandExecutor executor;
    private TabCompleter completer;

    public PluginCommand(String name, Plugin owner, String description, String usage, List<String> aliases) {
        super(name, description, usage, aliases);
        this.owner = owner;
    }

    public Plugin getPlugin() { return owner; }

    public void setExecutor(CommandExecutor e) { executor = e; }

    public void setTabCompleter(TabCompleter c) { completer = c; }

    public boolean execute(CommandSender sender, String label, String[] args) {
        // Returns false in all three cases; Bukkit throws for a disabled plugin and returns true
        // after a denied permission.
        if (!owner.isEnabled() || executor == null || !testPermission(sender)) return false;
        boolean ok = executor.onCommand(sender, this, label, args);
        if (!ok && getUsage() != null) sender.sendMessage(getUsage().replace("<command>", label));
        return ok;
    }
}
