/*
 * Sends the player who runs it to a lobby server unless they are already on one. It works with two
 * injected functions, one that picks a lobby and one that maps a server name to its role. Console
 * and other non-player sources are ignored without a reply.
 */
package link.systemlukas.arenanet.proxy.command;

import com.velocitypowered.api.command.SimpleCommand;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.server.RegisteredServer;

import java.util.Optional;
import java.util.function.Function;

import link.systemlukas.arenanet.protocol.ServerRole;
import link.systemlukas.arenanet.proxy.text.Texts;

/** Sends a player back to a lobby. */
public final class LobbyCommand implements SimpleCommand {

    private final Function<String, Optional<RegisteredServer>> lobbyPicker;
    private final Function<String, ServerRole> roleOf;
    private final Texts texts;

    public LobbyCommand(Function<String, Optional<RegisteredServer>> lobbyPicker,
                        Function<String, ServerRole> roleOf,
                        Texts texts) {
        this.lobbyPicker = lobbyPicker;
        this.roleOf = roleOf;
        this.texts = texts;
    }

    @Override
    public void execute(Invocation inv) {
        if (!(inv.source() instanceof Player player)) {
            return;
        }
        // The name is null while the player is not yet on any server, and then the lobby check is
        // skipped.
        String current = player.getCurrentServer().map(c -> c.getServerInfo().getName()).orElse(null);
        if (current != null && roleOf.apply(current) == ServerRole.LOBBY) {
            player.sendMessage(texts.chat("lobby.already"));
            return;
        }
        Optional<RegisteredServer> lobby = lobbyPicker.apply(null);
        // With no lobby to pick, the player is told so and no connection is attempted.
        if (lobby.isEmpty()) {
            player.sendMessage(texts.chat("lobby.none"));
            return;
        }
        player.sendMessage(texts.chat("lobby.sending"));
        // The request is sent without waiting for its outcome, so the sending message comes before
        // the transfer finishes.
        player.createConnectionRequest(lobby.get()).fireAndForget();
    }

    @Override
    public boolean hasPermission(Invocation inv) {
        // Allowed unless the lobby node is explicitly set to false.
        return Perms.allowedByDefault(inv.source(), Perms.LOBBY);
    }
}
