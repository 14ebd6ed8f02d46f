// Stand-in: a player left; the quit message goes to everyone unless set to null.
package org.bukkit.event.player;

import net.kyori.adventure.text.Component;

import org.bukkit.entity.Player;

public class PlayerQuitEvent extends PlayerEvent {
    private Component message;

    public PlayerQuitEvent(Player player, Component message) {
        super(player);
        this.message = message;
    }

    public Component quitMessage() { return message; }

    public void quitMessage(Component m) { message = m; }
}
