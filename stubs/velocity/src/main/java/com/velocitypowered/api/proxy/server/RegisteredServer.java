// Stand-in for Velocity's RegisteredServer: a backend known to the proxy; ping() opens a TCP connection to it.
package com.velocitypowered.api.proxy.server;

import com.velocitypowered.api.network.ProtocolVersion;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ProxyServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.kyori.adventure.text.Component;

public final class RegisteredServer {
    private final ProxyServer proxy;
    private final ServerInfo info;

    public RegisteredServer(ProxyServer proxy, ServerInfo info) {
        this.proxy = proxy;
        this.info = info;
    }

    public ServerInfo getServerInfo() {
        return info;
    }

    public Collection<Player> getPlayersConnected() {
        return proxy.getAllPlayers().stream()
                .filter(p -> p.getCurrentServer().filter(c -> c.getServer() == this).isPresent()).toList();
    }

    public CompletableFuture<ServerPing> ping() {
        return CompletableFuture.supplyAsync(() -> {
            try (Socket socket = new Socket()) {
                socket.connect(new InetSocketAddress(info.getAddress().getHostString(), info.getAddress().getPort()), 2000);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            // The answer is made up after a bare TCP connect; Velocity asks the backend for its
            // real status.
            return new ServerPing(new ServerPing.Version(ProtocolVersion.MINECRAFT_1_21.getProtocol(), info.getName()),
                    Component.empty(), getPlayersConnected().size(), 0, List.of());
        });
    }
}
