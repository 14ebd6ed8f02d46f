// Stand-in for Velocity's ProxyPingEvent: the server-list answer, which listeners may replace.
package com.velocitypowered.api.event.proxy;

import com.velocitypowered.api.proxy.InboundConnection;
import com.velocitypowered.api.proxy.server.ServerPing;

public final class ProxyPingEvent {
    private final InboundConnection connection;
    private ServerPing ping;

    public ProxyPingEvent(InboundConnection connection, ServerPing ping) {
        this.connection = connection;
        this.ping = ping;
    }

    public InboundConnection getConnection() {
        return connection;
    }

    public ServerPing getPing() {
        return ping;
    }

    public void setPing(ServerPing ping) {
        // Null is stored here, unlike Velocity, which rejects a null ping.
        this.ping = ping;
    }
}
