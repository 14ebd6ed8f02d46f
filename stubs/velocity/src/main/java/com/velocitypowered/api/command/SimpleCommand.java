// Stand-in for Velocity's SimpleCommand: a command that gets its arguments split on spaces.
package com.velocitypowered.api.command;

import java.util.List;

public interface SimpleCommand {
    void execute(Invocation invocation);

    default List<String> suggest(Invocation invocation) {
        return List.of();
    }

    default boolean hasPermission(Invocation invocation) {
        return true;
    }

    interface Invocation {
        CommandSource source();

        String[] arguments();
    }
}
