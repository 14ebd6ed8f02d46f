package link.systemlukas.arenanet.lobby.gui;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

/** Display names for player ids. */
public final class PlayerNames {

    private PlayerNames() {
    }

    /**
     * The name is resolved from the online player first, then the offline record. If both have
     * none, the first 8 characters of the UUID are used, e.g. "123e4567".
     */
    public static String of(UUID id) {
        Player online = Bukkit.getPlayer(id);
        if (online != null) return online.getName();
        OfflinePlayer off = Bukkit.getOfflinePlayer(id);
        // The offline name can be null for a player the server has never seen.
        return off.getName() != null ? off.getName() : id.toString().substring(0, 8);
    }
}
