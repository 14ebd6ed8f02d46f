// Stand-in: a player who may fly starts or stops flying (a double tap of jump).
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public class PlayerToggleFlightEvent extends PlayerEvent {
    private final boolean flying;

    public PlayerToggleFlightEvent(Player player, boolean flying) {
        super(player);
        this.flying = flying;
    }
}
