// Stand-in: who runs a command (the console or a player).
package org.bukkit.command;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;

public interface CommandSender extends Audience {
    boolean hasPermission(String node);

    default void sendMessage(String message) { sendMessage(Component.text(message)); }
}
