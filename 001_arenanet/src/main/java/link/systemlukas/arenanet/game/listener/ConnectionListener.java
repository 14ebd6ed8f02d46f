/*
 * Hands each join and quit to the arena controller and clears the vanilla join and quit broadcast.
 */
package link.systemlukas.arenanet.game.listener;

import link.systemlukas.arenanet.game.arena.ArenaController;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/** Routes player joins and quits into the arena controller, silencing the vanilla messages. */
public final class ConnectionListener implements Listener {

    private final ArenaController arena;

    public ConnectionListener(ArenaController arena) {
        this.arena = arena;
    }

    /**
     * MONITOR runs after every lower priority, so the controller sees the join only once other
     * listeners are done.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent event) {
        event.joinMessage(null);
        arena.onJoin(event.getPlayer());
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
        event.quitMessage(null);
        arena.onQuit(event.getPlayer());
    }
}
