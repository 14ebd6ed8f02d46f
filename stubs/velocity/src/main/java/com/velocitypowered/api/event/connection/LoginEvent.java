// Stand-in for Velocity's LoginEvent: a denied result refuses the player.
package com.velocitypowered.api.event.connection;

import com.velocitypowered.api.event.ResultedEvent;
import com.velocitypowered.api.proxy.Player;

public final class LoginEvent {
    private final Player player;
    private ResultedEvent.ComponentResult result = ResultedEvent.ComponentResult.allowed();

    public LoginEvent(Player player) {
        this.player = player;
    }

    public Player getPlayer() {
        return player;
    }

    public ResultedEvent.ComponentResult getResult() {
        return result;
    }

    public void setResult(ResultedEvent.ComponentResult result) {
        // Velocity rejects a null result, but this stub stores it.
        this.result = result;
    }
}
