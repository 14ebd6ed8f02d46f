// Stand-in: a player moved.
package org.bukkit.event.player;

import org.bukkit.Location;
import org.bukkit.entity.Player;

public class PlayerMoveEvent extends PlayerEvent {
    private final Location from;
    private Location to;

    public PlayerMoveEvent(Player player, Location from, Location to) {
        super(player);
        this.from = from;
        this.to = to;
    }

    public Location getFrom() { return from.clone(); }

    /**
     * This returns a copy here; Bukkit hands back the event's own location.
     */
    public Location getTo() { return to.clone(); }

    public void setTo(Location l) { to = l.clone(); }
}
