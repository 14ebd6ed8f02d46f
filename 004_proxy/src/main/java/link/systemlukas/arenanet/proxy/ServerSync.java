package link.systemlukas.arenanet.proxy;

import com.velocitypowered.api.proxy.ProxyServer;
import com.velocitypowered.api.proxy.server.ServerInfo;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import link.systemlukas.arenanet.common.ServerRegistry;
import link.systemlukas.arenanet.protocol.Messages;
import link.systemlukas.arenanet.protocol.ServerRole;

import org.slf4j.Logger;

/**
 * Mirrors the backend server registry into Velocity's server list: servers are registered by id
 * and unregistered once they no longer appear in the registry.
 */
public final class ServerSync {
    private final ProxyServer proxy;
    private final ServerRegistry registry;
    private final Logger log;
    /**
     * Keyed by server id. snapshot and stateOf read the map while run changes it.
     */
    private final Map<String, Messages.ServerState> known = new ConcurrentHashMap<>();
    private volatile boolean lastPollOk;

    ServerSync(ProxyServer proxy, ServerRegistry registry, Logger log) {
        this.proxy = proxy;
        this.registry = registry;
        this.log = log;
    }

    public ServerRole roleOf(String name) {
        Messages.ServerState s = known.get(name);
        return s == null ? null : s.role();
    }

    public Messages.ServerState stateOf(String name) {
        return known.get(name);
    }

    public List<Messages.ServerState> snapshot() {
        return new ArrayList<>(known.values());
    }

    /** @return false after a failed registry poll. */
    public boolean lastPollOk() {
        return lastPollOk;
    }

    /** Replaces the state of an already known server without a registry round-trip. */
    void update(Messages.ServerState s) {
        // Ids that are not yet known are ignored, so only run adds servers. A new address is left to
        // run, which compares it with the registered one.
        known.computeIfPresent(s.id(), (id, old) -> old.host().equals(s.host()) && old.port() == s.port() ? s : old);
    }

    void run() {
        List<Messages.ServerState> live;
        try {
            live = registry.allOrThrow();
            lastPollOk = true;
        } catch (RuntimeException e) {
            lastPollOk = false;
            return; // keep the last known set rather than drop routable servers
        }
        Set<String> seen = new HashSet<>();
        for (Messages.ServerState s : live) {
            seen.add(s.id());
            Messages.ServerState old = known.put(s.id(), s);
            // Same host and port means only the state is refreshed. The Velocity registration is
            // left untouched.
            if (old != null && old.host().equals(s.host()) && old.port() == s.port()) {
                continue;
            }
            // A new server, or a changed address, drops any old registration first so the id
            // points at the new address.
            proxy.getServer(s.id()).ifPresent(r -> proxy.unregisterServer(r.getServerInfo()));
            proxy.registerServer(new ServerInfo(s.id(),
                    InetSocketAddress.createUnresolved(s.host(), s.port())));
            log.info("registered {} {} at {}:{}", s.role(), s.id(), s.host(), s.port());
        }
        // Every known id missing from this poll is removed from both the map and Velocity. The
        // loop walks a copy of the keys while removing from the map.
        for (String id : Set.copyOf(known.keySet())) {
            if (!seen.contains(id)) {
                known.remove(id);
                proxy.getServer(id).ifPresent(r -> proxy.unregisterServer(r.getServerInfo()));
                log.info("unregistered {} (heartbeat expired)", id);
            }
        }
    }
}
