package link.systemlukas.arenanet.lobby.data;

import java.util.List;
import java.util.UUID;

/** A party as the proxy stores it: its leader and its members in order. */
public record PartyInfo(String id, UUID leader, List<UUID> members) {

    public boolean isLeader(UUID player) {
        return leader.equals(player);
    }
}
