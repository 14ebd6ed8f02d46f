/*
 * Throttles each sender's chat, limits who receives it to players in the sender's world, and
 * renders every line with a team-colored prefix. A concurrent map keeps each sender's last attempt
 * time, and the quit handler removes that entry. When the sender is a participant of the session
 * running in their world, the prefix and name take the team's color and display name; anyone else
 * gets a gray "Arena" prefix.
 */
package link.systemlukas.arenanet.game.listener;

import io.papermc.paper.chat.ChatRenderer;
import io.papermc.paper.event.player.AsyncChatEvent;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import link.systemlukas.arenanet.game.arena.ArenaController;
import link.systemlukas.arenanet.game.match.MatchSession;
import link.systemlukas.arenanet.game.match.PlayerState;
import link.systemlukas.arenanet.game.text.Msg;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextColor;

import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;

/** Chat is rate-limited and scoped to the sender's world. */
public final class ChatListener implements Listener {

    /**
     * Minimum gap in milliseconds between two messages from one non-admin sender.
     */
    private static final long MIN_INTERVAL_MS = 600L;
    private final ArenaController arena;
    /**
     * Concurrent because AsyncChatEvent can fire off the main thread while quits arrive on it.
     */
    private final Map<UUID, Long> last = new ConcurrentHashMap<>();

    public ChatListener(ArenaController arena) {
        this.arena = arena;
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent e) {
        last.remove(e.getPlayer().getUniqueId());
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onChat(AsyncChatEvent e) {
        Player p = e.getPlayer();
        long now = System.currentTimeMillis();
        // The time is stored before the check, so a blocked attempt also restarts the window:
        // messages at 1000, 1500 and 2000 ms are each 500 ms after the last try, so the last two
        // are dropped.
        Long before = last.put(p.getUniqueId(), now);
        if (before != null && now - before < MIN_INTERVAL_MS && !p.hasPermission("arenanet.admin")) {
            e.setCancelled(true);
            return;
        }

        MatchSession s = arena.session();
        World world = p.getWorld();
        // only players in the sender's world see the message.
        e.viewers().removeIf(v -> v instanceof Player other && !other.getWorld().equals(world));

        // Team styling applies only if the session is in this same world and the sender is
        // registered in it.
        PlayerState ps = s != null && s.world().equals(world) ? s.player(p.getUniqueId()) : null;
        TextColor nameColor = ps != null ? TextColor.color(ps.team().color().rgb()) : NamedTextColor.GRAY;
        String tag = ps != null ? ps.team().color().displayName() : "Arena";

        // One rendering serves every viewer, so the output is the same for all of them.
        e.renderer(ChatRenderer.viewerUnaware((source, display, message) -> Component.text(tag + " ", nameColor)
                .append(Component.text(source.getName(), nameColor))
                .append(Component.text(": ", TextColor.fromHexString(Msg.MUTED)))
                .append(message.color(TextColor.fromHexString(Msg.PAPER)))));
    }
}
