package link.systemlukas.arenanet.lobby.data;

import java.util.Map;
import java.util.UUID;

import link.systemlukas.arenanet.protocol.Messages;

/**
 * One immutable read of the network state: heartbeats, queue stats, maintenance, and the parties
 * and queue entries of the players on this server.
 *
 * @param networkPlayers players on every server; negative while unknown
 */
public record NetworkSnapshot(boolean redisUp, int networkPlayers, int freeArenas, int startingArenas,
                              Map<String, Messages.QueueStats> queues, Map<String, Integer> inMatches,
                              Messages.Maintenance maintenance, Map<UUID, PartyInfo> parties,
                              Map<UUID, QueueTracker.Entry> queued) {

    /** Before the first poll. */
    public static final NetworkSnapshot EMPTY =
            new NetworkSnapshot(false, -1, 0, 0, Map.of(), Map.of(), null, Map.of(), Map.of());

    /** Queue stats of one mode, or null. */
    public Messages.QueueStats queue(String modeId) {
        return queues.get(modeId);
    }

    public boolean maintenanceOn() {
        return maintenance != null && maintenance.enabled();
    }

    public int playersInMatches(String modeId) {
        return inMatches.getOrDefault(modeId, 0);
    }

    /** The player's party, or null. */
    public PartyInfo partyOf(UUID player) {
        return parties.get(player);
    }

    /** The queue the proxy has this player in, or null. */
    public QueueTracker.Entry queuedOf(UUID player) {
        return queued.get(player);
    }

    /** The same data, marked as not reachable. */
    NetworkSnapshot offline() {
        return new NetworkSnapshot(false, networkPlayers, freeArenas, startingArenas, queues, inMatches,
                maintenance, parties, queued);
    }
}
