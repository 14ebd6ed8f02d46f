// Stand-in for Velocity's KickedFromServerEvent: a backend dropped the player; the result says what follows.
package com.velocitypowered.api.event.player;

import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.server.RegisteredServer;

import java.util.Optional;

import net.kyori.adventure.text.Component;

public final class KickedFromServerEvent {
    private final Player player;
    private final RegisteredServer server;
    private final Component reason;
    private final boolean duringConnect;
    private ServerKickResult result;

    public KickedFromServerEvent(Player player, RegisteredServer server, Component reason, boolean duringConnect,
                                 ServerKickResult result) {
        this.player = player;
        this.server = server;
        this.reason = reason;
        this.duringConnect = duringConnect;
        this.result = result;
    }

    public Player getPlayer() {
        return player;
    }

    public RegisteredServer getServer() {
        return server;
    }

    public Optional<Component> getServerKickReason() {
        return Optional.ofNullable(reason);
    }

    public boolean kickedDuringServerConnect() {
        return duringConnect;
    }

    public ServerKickResult getResult() {
        return result;
    }

    public void setResult(ServerKickResult result) {
        // Velocity rejects a null result, but this stub stores it.
        this.result = result;
    }

    public sealed interface ServerKickResult permits DisconnectPlayer, RedirectPlayer, Notify {
    }

    public record DisconnectPlayer(Component reason) implements ServerKickResult {
        /**
         * Velocity rejects a null reason here, but this stub accepts it.
         */
        public static DisconnectPlayer create(Component reason) {
            return new DisconnectPlayer(reason);
        }
    }

    public record RedirectPlayer(RegisteredServer server, Component message) implements ServerKickResult {
        public static RedirectPlayer create(RegisteredServer server, Component message) {
            return new RedirectPlayer(server, message);
        }
    }

    public record Notify(Component message) implements ServerKickResult {
        public static Notify create(Component message) {
            return new Notify(message);
        }
    }
}
