// Stand-in for Velocity's ProxyServer: an in-memory proxy holding the players and the registered backends.
package com.velocitypowered.api.proxy;

import com.velocitypowered.api.command.CommandManager;
import com.velocitypowered.api.event.EventManager;
import com.velocitypowered.api.event.connection.DisconnectEvent;
import com.velocitypowered.api.event.connection.LoginEvent;
import com.velocitypowered.api.event.permission.PermissionsSetupEvent;
import com.velocitypowered.api.event.player.KickedFromServerEvent;
import com.velocitypowered.api.event.player.PlayerChooseInitialServerEvent;
import com.velocitypowered.api.event.proxy.ProxyPingEvent;
import com.velocitypowered.api.event.proxy.ProxyShutdownEvent;
import com.velocitypowered.api.network.ProtocolVersion;
import com.velocitypowered.api.permission.Tristate;
import com.velocitypowered.api.proxy.server.RegisteredServer;
import com.velocitypowered.api.proxy.server.ServerInfo;
import com.velocitypowered.api.proxy.server.ServerPing;
import com.velocitypowered.api.scheduler.Scheduler;

import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

public final class ProxyServer {
    private final Map<UUID, Player> players = new ConcurrentHashMap<>();
    private final Map<String, RegisteredServer> servers = new ConcurrentHashMap<>();
    private final EventManager events = new EventManager();
    private final CommandManager commands = new CommandManager();
    private final Scheduler scheduler = new Scheduler();

    public Optional<Player> getPlayer(UUID id) {
        return Optional.ofNullable(players.get(id));
    }

    public Optional<Player> getPlayer(String name) {
        return players.values().stream().filter(p -> p.getUsername().equalsIgnoreCase(name)).findFirst();
    }

    public Collection<Player> getAllPlayers() {
        return List.copyOf(players.values());
    }

    public int getPlayerCount() {
        return players.size();
    }

    public Optional<RegisteredServer> getServer(String name) {
        return Optional.ofNullable(servers.get(name.toLowerCase(Locale.ROOT)));
    }

    public Collection<RegisteredServer> getAllServers() {
        return List.copyOf(servers.values());
    }

    public RegisteredServer registerServer(ServerInfo info) {
        RegisteredServer s = servers.computeIfAbsent(info.getName().toLowerCase(Locale.ROOT),
                k -> new RegisteredServer(this, info));
        if (!s.getServerInfo().equals(info)) {
            throw new IllegalArgumentException("a server named " + info.getName() + " is already registered");
        }
        return s;
    }

    public void unregisterServer(ServerInfo info) {
        servers.computeIfPresent(info.getName().toLowerCase(Locale.ROOT), (k, s) -> s.getServerInfo().equals(info) ? null : s);
    }

    public EventManager getEventManager() {
        return events;
    }

    public CommandManager getCommandManager() {
        return commands;
    }

    public Scheduler getScheduler() {
        return scheduler;
    }

    /** A player logs in with the offline-mode UUID of the name: permissions, the login check, then the initial server. */
    public Optional<Player> login(String name) {
        // Always takes the offline-mode UUID, where Velocity in online mode uses the UUID from
        // authentication.
        Player player = new Player(this, name, UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)));
        if (players.containsKey(player.getUniqueId())) {
            System.out.println(name + " is already online");
            return Optional.empty();
        }
        // Only the permission, login and initial-server events fire here; Velocity also fires
        // pre-login, profile and post-login events.
        PermissionsSetupEvent perms = events.fire(new PermissionsSetupEvent(player, subject -> node -> Tristate.UNDEFINED));
        player.permissions(perms.getProvider().createFunction(player));
        LoginEvent login = events.fire(new LoginEvent(player));
        if (!login.getResult().isAllowed()) {
            System.out.println(name + " was refused: " + plain(login.getResult().getReasonComponent().orElse(Component.empty())));
            return Optional.empty();
        }
        players.put(player.getUniqueId(), player);
        System.out.println(name + " joined the proxy");
        // The event starts with no server here, unlike Velocity, which offers the first server of
        // its configured try list.
        RegisteredServer initial = events.fire(new PlayerChooseInitialServerEvent(player, null)).getInitialServer().orElse(null);
        if (players.get(player.getUniqueId()) != player) {
            return Optional.empty(); // a listener disconnected the player
        }
        if (initial == null || !player.connect(initial)) {
            player.disconnect(Component.text("No server to connect to"));
            return Optional.empty();
        }
        return Optional.of(player);
    }

    void disconnect(Player player, Component reason) {
        if (players.remove(player.getUniqueId(), player)) {
            System.out.println(player.getUsername() + " left the proxy: " + plain(reason));
            events.fire(new DisconnectEvent(player));
        }
    }

    /** The player's backend drops the player; the listeners decide where the player goes. */
    public void kick(Player player, Component reason) {
        ServerConnection from = player.getCurrentServer().orElse(null);
        if (from == null) {
            return;
        }
        KickedFromServerEvent event = events.fire(new KickedFromServerEvent(player, from.getServer(), reason, false,
                KickedFromServerEvent.DisconnectPlayer.create(reason)));
        switch (event.getResult()) {
            case KickedFromServerEvent.DisconnectPlayer d -> player.disconnect(d.reason());
            case KickedFromServerEvent.Notify n -> player.disconnect(n.message()); // not during a connect: same as disconnect
            case KickedFromServerEvent.RedirectPlayer r -> {
                if (r.message() != null) {
                    player.sendMessage(r.message());
                }
                if (!player.connect(r.server())) {
                    player.disconnect(reason);
                }
            }
        }
    }

    /** The server-list answer for a client of the supported version. */
    public ServerPing ping() {
        // The description and the maximum of 500 are fixed here, where Velocity takes them from
        // its configuration.
        ServerPing initial = new ServerPing(new ServerPing.Version(ProtocolVersion.MINECRAFT_1_21.getProtocol(), "Velocity stand-in"),
                Component.text("A Velocity stand-in"), getPlayerCount(), 500, List.of());
        return events.fire(new ProxyPingEvent(() -> ProtocolVersion.MINECRAFT_1_21, initial)).getPing();
    }

    public void shutdown() {
        events.fire(new ProxyShutdownEvent());
        scheduler.shutdown();
    }

    public static String plain(Component component) {
        return PlainTextComponentSerializer.plainText().serialize(component);
    }
}
