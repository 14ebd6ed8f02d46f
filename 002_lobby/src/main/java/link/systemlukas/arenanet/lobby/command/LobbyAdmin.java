package link.systemlukas.arenanet.lobby.command;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.kyori.adventure.text.Component;

import org.bukkit.Location;

/** Bridge from admin commands to the wired lobby. */
public interface LobbyAdmin {

    /**
     * Re-read the configuration. Returns validation problems, empty when the bundle is fully
     * valid.
     */
    List<String> reload();

    /** Tear down and rebuild every world feature. */
    CompletableFuture<Void> rebuild();

    /** Force an immediate leaderboard redraw. */
    void refreshLeaderboards();

    /** Status lines for the admin status command. */
    List<Component> status();

    /** The current lobby spawn. */
    Location spawn();
}
