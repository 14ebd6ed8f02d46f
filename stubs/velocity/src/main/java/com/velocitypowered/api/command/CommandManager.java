// Stand-in for Velocity's CommandManager: registered commands, run by their first word.
package com.velocitypowered.api.command;

import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.LoggerFactory;

/**
 * Velocity's CommandManager is an interface backed by Brigadier; this class only looks up the
 * first word in a plain alias map.
 */
public final class CommandManager {
    private record Call(CommandSource source, String alias, String[] arguments) implements SimpleCommand.Invocation {
    }

    private final Map<String, SimpleCommand> commands = new ConcurrentHashMap<>();
    private final ExecutorService async = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "command");
        t.setDaemon(true);
        return t;
    });

    public CommandMeta.Builder metaBuilder(String alias) {
        return new CommandMeta.Builder(alias);
    }

    public void register(CommandMeta meta, SimpleCommand command) {
        meta.getAliases().forEach(a -> commands.put(a.toLowerCase(Locale.ROOT), command));
    }

    public CompletableFuture<Boolean> executeAsync(CommandSource source, String line) {
        return CompletableFuture.supplyAsync(() -> execute(source, line), async);
    }

    /** Runs a command line (without the slash); false when no command takes it or the source may not use it. */
    public boolean execute(CommandSource source, String line) {
        String[] words = line.strip().split(" +");
        Call call = new Call(source, words[0].toLowerCase(Locale.ROOT), Arrays.copyOfRange(words, 1, words.length));
        SimpleCommand command = commands.get(call.alias());
        if (command == null || !command.hasPermission(call)) {
            return false;
        }
        try {
            command.execute(call);
        } catch (RuntimeException e) {
            LoggerFactory.getLogger("commands").error("/{} failed", line, e);
        }
        return true;
    }
}
