/*
 * Chooses a lobby server from reported server states, skipping draining ones and the excluded id,
 * ranked by the caller's connected count.
 */
package link.systemlukas.arenanet.proxy.route;

import java.util.Collection;
import java.util.Comparator;
import java.util.Optional;
import java.util.function.ToIntFunction;

import link.systemlukas.arenanet.protocol.ArenaStatus;
import link.systemlukas.arenanet.protocol.Messages;
import link.systemlukas.arenanet.protocol.ServerRole;

/** Picks the target lobby shard: fewest players connected through this proxy, then reported population, then id. */
public final class LobbyPicker {

    private LobbyPicker() {}

    public static Optional<Messages.ServerState> pick(Collection<Messages.ServerState> servers, ToIntFunction<String> connected, String exclude) {
        // Ties fall back to reported players, then id order, so the pick is deterministic; if
        // nothing passes the filter, the result is an empty Optional.
        return servers.stream()
                .filter(s -> s.role() == ServerRole.LOBBY && s.status() != ArenaStatus.DRAINING && !s.id().equals(exclude))
                .min(Comparator.<Messages.ServerState>comparingInt(s -> connected.applyAsInt(s.id()))
                        .thenComparingInt(Messages.ServerState::players)
                        .thenComparing(Messages.ServerState::id));
    }
}
