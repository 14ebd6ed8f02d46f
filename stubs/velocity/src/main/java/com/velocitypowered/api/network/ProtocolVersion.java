// Stand-in for Velocity's ProtocolVersion: the one client version the stand-in speaks, and unknown.
package com.velocitypowered.api.network;

import java.util.Set;

public enum ProtocolVersion {
    UNKNOWN(-1),
    MINECRAFT_1_21(767);

    public static final Set<ProtocolVersion> SUPPORTED_VERSIONS = Set.of(MINECRAFT_1_21);

    private final int protocol;

    ProtocolVersion(int protocol) {
        this.protocol = protocol;
    }

    public int getProtocol() {
        return protocol;
    }

    public boolean isUnknown() {
        return this == UNKNOWN;
    }
}
