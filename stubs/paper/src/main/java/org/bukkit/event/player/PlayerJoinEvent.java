// Stand-in: a player joined; the join message goes to everyone unless set to null.
package org.bukkit.event.player;

import net.kyori.adventure.text.Component;

import org.bukkit.entity.Player;

public class PlayerJoinEvent extends PlayerEvent {
    private Component message;

    public PlayerJoinEvent(Player player, Component message) {
        super(player);
        this.message = message;
    }

    public Component joinMessage() { return message; }

    public void joinMessage(Component m) { message = m; }
}
