// Stand-in for Velocity's Player: a simulated player with a current backend and the messages it received.
package com.velocitypowered.api.proxy;

import com.velocitypowered.api.command.CommandSource;
import com.velocitypowered.api.permission.PermissionFunction;
import com.velocitypowered.api.permission.Tristate;
import com.velocitypowered.api.proxy.server.RegisteredServer;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.kyori.adventure.sound.Sound;
import net.kyori.adventure.text.Component;

public final class Player implements CommandSource {
    private final ProxyServer proxy;
    private final String name;
    private final UUID id;
    private final List<String> received = new ArrayList<>();
    private volatile PermissionFunction permissions = node -> Tristate.UNDEFINED;
    private volatile ServerConnection current;

    Player(ProxyServer proxy, String name, UUID id) {
        this.proxy = proxy;
        this.name = name;
        this.id = id;
    }

    public UUID getUniqueId() {
        return id;
    }

    public String getUsername() {
        return name;
    }

    public Optional<ServerConnection> getCurrentServer() {
        return Optional.ofNullable(current);
    }

    public ConnectionRequestBuilder createConnectionRequest(RegisteredServer target) {
        return new ConnectionRequestBuilder(this, target);
    }

    public void disconnect(Component reason) {
        proxy.disconnect(this, reason);
    }

    @Override
    public void sendMessage(Component message) {
        // Prints and keeps the plain text here, where Velocity sends the message to the player's
        // client.
        String text = ProxyServer.plain(message);
        System.out.println("[" + name + "] " + text);
        synchronized (received) {
            received.add(text);
        }
    }

    public void playSound(Sound sound) {
        synchronized (received) {
            // Only records the sound's key here; no client plays it.
            received.add("(sound " + sound.name().asString() + ")");
        }
    }

    @Override
    public Tristate getPermissionValue(String permission) {
        return permissions.getPermissionValue(permission);
    }

    /** The messages and sounds received since the last call. */
    public List<String> takeReceived() {
        synchronized (received) {
            List<String> out = List.copyOf(received);
            received.clear();
            return out;
        }
    }

    void permissions(PermissionFunction function) {
        permissions = function;
    }

    /** Moves the player to a registered backend; false when offline, not registered there, or already there. */
    synchronized boolean connect(RegisteredServer target) {
        if (proxy.getPlayer(id).orElse(null) != this
                || proxy.getServer(target.getServerInfo().getName()).orElse(null) != target
                || current != null && current.getServer() == target) {
            return false;
        }
        current = new ServerConnection(target);
        System.out.println(name + " -> " + target.getServerInfo().getName());
        return true;
    }
}
