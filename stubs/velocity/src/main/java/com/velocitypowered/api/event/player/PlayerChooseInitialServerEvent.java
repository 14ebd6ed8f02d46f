// Stand-in for Velocity's PlayerChooseInitialServerEvent: where a new player is sent first.
package com.velocitypowered.api.event.player;

import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.server.RegisteredServer;

import java.util.Optional;

public final class PlayerChooseInitialServerEvent {
    private final Player player;
    private RegisteredServer initial;

    public PlayerChooseInitialServerEvent(Player player, RegisteredServer initial) {
        this.player = player;
        this.initial = initial;
    }

    public Player getPlayer() {
        return player;
    }

    public Optional<RegisteredServer> getInitialServer() {
        return Optional.ofNullable(initial);
    }

    public void setInitialServer(RegisteredServer server) {
        this.initial = server;
    }
}
