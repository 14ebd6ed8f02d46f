// Stand-in for Velocity's CommandMeta: the aliases a command is registered under.
package com.velocitypowered.api.command;

import java.util.ArrayList;
import java.util.List;

public final class CommandMeta {
    private final List<String> aliases;

    private CommandMeta(List<String> aliases) {
        this.aliases = List.copyOf(aliases);
    }

    public List<String> getAliases() {
        return aliases;
    }

    public static final class Builder {
        private final List<String> aliases = new ArrayList<>();

        Builder(String alias) {
            aliases.add(alias);
        }

        public Builder aliases(String... more) {
            aliases.addAll(List.of(more));
            return this;
        }

        /**
         * The plugin is ignored here, while Velocity keeps it on the built meta.
         */
        public Builder plugin(Object plugin) {
            return this;
        }

        public CommandMeta build() {
            return new CommandMeta(aliases);
        }
    }
}
