/*
 * Backs the queue's PlayerGateway with the Velocity proxy. Players are looked up by UUID to report
 * presence, name and current server, to send localized chat and sounds, and to move them between
 * registered servers. Per-player calls do nothing or report absence when the player is offline.
 * Connection attempts resolve to a boolean instead of a failure. Lobby choice combines the
 * ServerSync snapshot with live player counts from Velocity.
 */
package link.systemlukas.arenanet.proxy;

import com.velocitypowered.api.proxy.ConnectionRequestBuilder;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ProxyServer;
import com.velocitypowered.api.proxy.server.RegisteredServer;

import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import link.systemlukas.arenanet.protocol.Messages;
import link.systemlukas.arenanet.proxy.queue.PlayerGateway;
import link.systemlukas.arenanet.proxy.route.LobbyPicker;
import link.systemlukas.arenanet.proxy.text.Texts;

import net.kyori.adventure.key.Key;
import net.kyori.adventure.sound.Sound;

final class VelocityGateway implements PlayerGateway {
    private final ProxyServer proxy;
    private final Texts texts;
    private final ServerSync sync;

    VelocityGateway(ProxyServer proxy, Texts texts, ServerSync sync) {
        this.proxy = proxy;
        this.texts = texts;
        this.sync = sync;
    }

    @Override
    public boolean online(UUID player) {
        return proxy.getPlayer(player).isPresent();
    }

    @Override
    public Optional<String> nameOf(UUID player) {
        return proxy.getPlayer(player).map(Player::getUsername);
    }

    @Override
    public Optional<String> serverOf(UUID player) {
        // This is empty both when the player is offline and when they are online but not yet
        // connected to any server.
        return proxy.getPlayer(player).flatMap(Player::getCurrentServer)
                .map(c -> c.getServerInfo().getName());
    }

    @Override
    public void tell(UUID player, String key, String... pairs) {
        proxy.getPlayer(player).ifPresent(p -> p.sendMessage(texts.chat(key, pairs)));
    }

    @Override
    public void cue(UUID player, Cue cue) {
        // Each cue maps to a fixed sound at volume 0.6, differing only by key and pitch. Because
        // this is a switch expression over the enum, adding a Cue constant without a case here
        // fails to compile.
        proxy.getPlayer(player).ifPresent(p -> p.playSound(switch (cue) {
            case SUCCESS -> Sound.sound(Key.key("entity.experience_orb.pickup"),
                    Sound.Source.MASTER, 0.6f, 1.2f);
            case ERROR -> Sound.sound(Key.key("block.note_block.bass"),
                    Sound.Source.MASTER, 0.6f, 0.8f);
            case CLICK -> Sound.sound(Key.key("ui.button.click"),
                    Sound.Source.MASTER, 0.6f, 1.0f);
        }));
    }

    @Override
    public CompletableFuture<Boolean> connect(UUID player, String serverId) {
        Optional<Player> p = proxy.getPlayer(player);
        Optional<RegisteredServer> server = proxy.getServer(serverId);
        // An offline player, or an id Velocity does not know (for example one ServerSync has not
        // registered yet or has just unregistered), yields false without trying to connect.
        if (p.isEmpty() || server.isEmpty()) return CompletableFuture.completedFuture(false);
        // An unsuccessful result and an exceptionally completed connect both become false, so
        // callers get a plain boolean.
        return p.get().createConnectionRequest(server.get()).connect()
                .thenApply(ConnectionRequestBuilder.Result::isSuccessful)
                .exceptionally(e -> false);
    }

    @Override
    public CompletableFuture<Boolean> connectToLobby(UUID player) {
        // No server is excluded here. If no lobby can be picked, the result is false without any
        // connection attempt.
        Optional<RegisteredServer> lobby = pickLobby(null);
        return lobby.map(l -> connect(player, l.getServerInfo().getName()))
                .orElseGet(() -> CompletableFuture.completedFuture(false));
    }

    Optional<RegisteredServer> pickLobby(String exclude) {
        List<Messages.ServerState> servers = sync.snapshot();
        // The picker sees each id's current Velocity player count, and ids Velocity does not know
        // report Integer.MAX_VALUE so they look completely full. The chosen state is mapped back
        // to Velocity's server, so a pick that is not registered there comes out empty.
        return LobbyPicker.pick(servers,
                id -> proxy.getServer(id).map(s -> s.getPlayersConnected().size())
                        .orElse(Integer.MAX_VALUE),
                exclude).flatMap(s -> proxy.getServer(s.id()));
    }
}
