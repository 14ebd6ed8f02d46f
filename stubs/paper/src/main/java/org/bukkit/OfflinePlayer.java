// Stand-in: a player the server knows, online or not.
package org.bukkit;

public interface OfflinePlayer {
    /** The last known name, or null for a player the server has never seen. */
    String getName();
}
