// Stand-in for Velocity's ServerConnection: the backend a player is on.
package com.velocitypowered.api.proxy;

import com.velocitypowered.api.proxy.server.RegisteredServer;
import com.velocitypowered.api.proxy.server.ServerInfo;

/**
 * Velocity's ServerConnection is an interface, here a class.
 */
public final class ServerConnection {
    private final RegisteredServer server;

    ServerConnection(RegisteredServer server) {
        this.server = server;
    }

    public RegisteredServer getServer() {
        return server;
    }

    public ServerInfo getServerInfo() {
        return server.getServerInfo();
    }
}
