// Stand-in: renders a chat line for a viewer.
package io.papermc.paper.chat;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;

import org.bukkit.entity.Player;

public interface ChatRenderer {
    Component render(Player source, Component sourceDisplayName, Component message, Audience viewer);

    /** "&lt;name&gt; message", the same for every viewer. */
    static ChatRenderer defaultRenderer() {
        // Builds literal text, while Paper's default renderer uses the translatable chat message
        // component instead.
        return (source, name, message, viewer) -> Component.text("<").append(name).append(Component.text("> ")).append(message);
    }

    static ChatRenderer viewerUnaware(ViewerUnaware r) {
        return (source, name, message, viewer) -> r.render(source, name, message);
    }

    interface ViewerUnaware {
        Component render(Player source, Component sourceDisplayName, Component message);
    }
}
