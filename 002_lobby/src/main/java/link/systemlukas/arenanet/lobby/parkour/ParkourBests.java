package link.systemlukas.arenanet.lobby.parkour;

import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The personal bests of the jump-and-run, stored as milliseconds per player.
 */
public interface ParkourBests {

    /** The personal best of the player in milliseconds, or {@code 0} without an entry. */
    long best(UUID player);

    /** Stores the finish time if it beats the previous best. */
    void save(UUID player, long millis);

    /** Up to {@code limit} entries of the top list, fastest first. */
    List<Map.Entry<UUID, Long>> top(int limit);
}
