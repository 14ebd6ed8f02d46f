// Stand-in for Velocity's InboundConnection: a client asking the proxy something (here: the server list).
package com.velocitypowered.api.proxy;

import com.velocitypowered.api.network.ProtocolVersion;

@FunctionalInterface
public interface InboundConnection {
    ProtocolVersion getProtocolVersion();
}
