// Stand-in: a player's chat line, fired off the server thread, with its viewers and renderer.
package io.papermc.paper.event.player;

import java.util.Set;

import io.papermc.paper.chat.ChatRenderer;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;

import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerEvent;

public class AsyncChatEvent extends PlayerEvent {
    private final Set<Audience> viewers;
    private ChatRenderer renderer = ChatRenderer.defaultRenderer();
    private Component message;

    public AsyncChatEvent(Player player, Set<Audience> viewers, Component message) {
        super(player, true);
        this.viewers = viewers;
        this.message = message;
    }

    public Set<Audience> viewers() { return viewers; }

    public ChatRenderer renderer() { return renderer; }

    public void renderer(ChatRenderer r) { renderer = r; }

    /**
     * Only a getter exists here; Paper's event also has message(Component) to replace the line
     * before rendering.
     */
    public Component message() { return message; }
}
