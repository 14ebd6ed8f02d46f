package link.systemlukas.arenanet.proxy.queue;

import java.util.Collection;
import java.util.UUID;

import link.systemlukas.arenanet.protocol.Messages;

/** Side channel that mirrors the live queue state. */
public interface QueueMirror {
    void stats(Messages.QueueStats stats);

    /**
     * One call covers several players, all queued for the same mode id.
     */
    void queued(Collection<UUID> players, String modeId, long millis);

    void unqueued(Collection<UUID> players);
}
