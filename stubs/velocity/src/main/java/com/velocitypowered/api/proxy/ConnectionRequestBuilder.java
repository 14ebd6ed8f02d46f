// Stand-in for Velocity's ConnectionRequestBuilder: moves a player to a backend (no game traffic is carried).
package com.velocitypowered.api.proxy;

import com.velocitypowered.api.proxy.server.RegisteredServer;

import java.util.concurrent.CompletableFuture;

public final class ConnectionRequestBuilder {
    private final Player player;
    private final RegisteredServer target;

    ConnectionRequestBuilder(Player player, RegisteredServer target) {
        this.player = player;
        this.target = target;
    }

    public CompletableFuture<Result> connect() {
        // Completes at once here; Velocity completes the future when the backend answers.
        return CompletableFuture.completedFuture(new Result(player.connect(target)));
    }

    public void fireAndForget() {
        player.connect(target);
    }

    public record Result(boolean successful) {
        public boolean isSuccessful() {
            return successful;
        }
    }
}
