/*
 * Declares an asynchronous rating lookup for a game mode that completes with a rating per player
 * UUID.
 */
package link.systemlukas.arenanet.proxy.queue;

import java.util.Collection;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import link.systemlukas.arenanet.protocol.GameMode;

/** Current seasonal rating for matchmaking. */
public interface EloProvider {
    CompletableFuture<Map<UUID, Integer>> lookup(GameMode mode, Collection<UUID> players);
}
