package link.systemlukas.arenanet.proxy.queue;

import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

/**
 * The queue core's view of connected players.
 *
 * <p>The seam keeps the domain logic free of the platform.
 */
public interface PlayerGateway {
    /**
     * Reports only whether the player is connected; serverOf tells where.
     */
    boolean online(UUID player);

    Optional<String> nameOf(UUID player);

    /** The server the player is currently on, or empty if there is none. */
    Optional<String> serverOf(UUID player);

    /** Sends a message to the player, with optional arguments. */
    void tell(UUID player, String message, String... args);

    /** A feedback moment for the player. */
    void cue(UUID player, Cue cue);

    enum Cue { SUCCESS, ERROR, CLICK }

    /** Moves the player to the server; completes with whether it worked. */
    CompletableFuture<Boolean> connect(UUID player, String server);

    /** Moves the player to the lobby; completes with whether it worked. */
    CompletableFuture<Boolean> connectToLobby(UUID player);
}
