// Stand-in for Velocity's ServerInfo: a backend's name and address.
package com.velocitypowered.api.proxy.server;

import java.net.InetSocketAddress;
import java.util.Objects;

public final class ServerInfo {
    private final String name;
    private final InetSocketAddress address;

    /**
     * Accepts nulls, unlike Velocity, which rejects a null name or address.
     */
    public ServerInfo(String name, InetSocketAddress address) {
        this.name = name;
        this.address = address;
    }

    public String getName() {
        return name;
    }

    public InetSocketAddress getAddress() {
        return address;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ServerInfo s && s.name.equals(name) && s.address.equals(address);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, address);
    }
}
