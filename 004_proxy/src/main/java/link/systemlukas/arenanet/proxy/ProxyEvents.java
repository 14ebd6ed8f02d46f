/*
 * Handles the proxy's Velocity events. It gives configured staff every "arenanet." permission,
 * refuses logins during maintenance, and sends joining or kicked players to a lobby chosen by the
 * gateway. It also reports quits to the quit callback and builds the server-list ping from the
 * synced server states and the queue. Config is read through the supplier on each event, so a
 * replaced config applies without rebuilding this object. Lobby routing goes through
 * VelocityGateway.pickLobby, which reads the ServerSync snapshot, so only servers recorded by the
 * sync are considered.
 */
package link.systemlukas.arenanet.proxy;

import com.velocitypowered.api.event.ResultedEvent;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.connection.DisconnectEvent;
import com.velocitypowered.api.event.connection.LoginEvent;
import com.velocitypowered.api.event.permission.PermissionsSetupEvent;
import com.velocitypowered.api.event.player.KickedFromServerEvent;
import com.velocitypowered.api.event.player.PlayerChooseInitialServerEvent;
import com.velocitypowered.api.event.proxy.ProxyPingEvent;
import com.velocitypowered.api.network.ProtocolVersion;
import com.velocitypowered.api.permission.PermissionFunction;
import com.velocitypowered.api.permission.PermissionProvider;
import com.velocitypowered.api.permission.Tristate;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ProxyServer;
import com.velocitypowered.api.proxy.server.RegisteredServer;
import com.velocitypowered.api.proxy.server.ServerPing;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Supplier;

import link.systemlukas.arenanet.protocol.ArenaStatus;
import link.systemlukas.arenanet.protocol.Messages;
import link.systemlukas.arenanet.protocol.ServerRole;
import link.systemlukas.arenanet.proxy.command.Perms;
import link.systemlukas.arenanet.proxy.config.ProxyConfig;
import link.systemlukas.arenanet.proxy.queue.MaintenanceState;
import link.systemlukas.arenanet.proxy.queue.QueueService;
import link.systemlukas.arenanet.proxy.text.Motd;
import link.systemlukas.arenanet.proxy.text.Texts;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

final class ProxyEvents {
    private final ProxyServer proxy;
    private final Supplier<ProxyConfig> config;
    private final Texts texts;
    private final Motd motd;
    private final ServerSync sync;
    private final VelocityGateway gateway;
    private final MaintenanceState maintenance;
    private final QueueService queue;
    private final Consumer<UUID> onQuit;

    ProxyEvents(ProxyServer proxy, Supplier<ProxyConfig> config, Texts texts,
                ServerSync sync, VelocityGateway gateway, MaintenanceState maintenance,
                QueueService queue, Consumer<UUID> onQuit) {
        this.proxy = proxy;
        this.config = config;
        this.texts = texts;
        this.motd = new Motd(texts);
        this.sync = sync;
        this.gateway = gateway;
        this.maintenance = maintenance;
        this.queue = queue;
        this.onQuit = onQuit;
    }

    @Subscribe
    public void onPermissions(PermissionsSetupEvent event) {
        // Non-player subjects keep their provider unchanged, and so do players whose UUID is not
        // in the configured staff list.
        if (!(event.getSubject() instanceof Player player)) return;
        if (!config.get().staff().contains(player.getUniqueId())) return;
        // The original provider is captured so nodes outside the "arenanet." prefix still resolve
        // exactly as before. Staff membership is checked only when this event fires, so a changed
        // staff list affects a player only the next time their permissions are set up.
        PermissionProvider original = event.getProvider();
        event.setProvider(subject -> {
            PermissionFunction inner = original.createFunction(subject);
            return node -> node.startsWith("arenanet.")
                    ? Tristate.TRUE
                    : inner.getPermissionValue(node);
        });
    }

    @Subscribe
    public void onLogin(LoginEvent event) {
        if (maintenance.enabled() && !Perms.granted(event.getPlayer(), Perms.MAINTENANCE_BYPASS)) {
            // A blank stored reason falls back to the configured default, so the denial text
            // always has a reason to show.
            String reason = maintenance.reason().isBlank()
                    ? config.get().defaultMaintenanceReason()
                    : maintenance.reason();
            event.setResult(ResultedEvent.ComponentResult.denied(
                    texts.plain("maintenance.denied", "reason", reason)));
        }
    }

    @Subscribe
    public void onChooseInitial(PlayerChooseInitialServerEvent event) {
        // Passing null excludes no server. If no lobby is available, the player is disconnected
        // rather than left without an initial server.
        Optional<RegisteredServer> lobby = gateway.pickLobby(null);
        if (lobby.isPresent()) {
            event.setInitialServer(lobby.get());
        } else {
            event.getPlayer().disconnect(texts.plain("route.no-lobby"));
        }
    }

    @Subscribe
    public void onKicked(KickedFromServerEvent event) {
        String from = event.getServer().getServerInfo().getName();
        Component reason = event.getServerKickReason().orElse(null);
        // The player was already on a server and was refused while switching to another one. They
        // stay where they are and only get the server's reason, or the generic fallback text.
        if (event.kickedDuringServerConnect() && event.getPlayer().getCurrentServer().isPresent()) {
            event.setResult(KickedFromServerEvent.Notify.create(
                    reason != null ? reason : texts.chat("route.fallback")));
            return;
        }
        // The kicking server is excluded so the player is not redirected straight back to it. If
        // no other lobby exists, the player is disconnected.
        Optional<RegisteredServer> lobby = gateway.pickLobby(from);
        if (lobby.isEmpty()) {
            event.setResult(KickedFromServerEvent.DisconnectPlayer.create(texts.plain("route.no-lobby")));
            return;
        }
        // The server's reason is flattened to plain text before it goes into the template, so its
        // colours and formatting are dropped.
        Component note = reason != null
                ? texts.chat("route.fallback-reason", "reason", plain(reason))
                : texts.chat("route.fallback");
        event.setResult(KickedFromServerEvent.RedirectPlayer.create(lobby.get(), note));
    }

    private static String plain(Component c) {
        return PlainTextComponentSerializer.plainText().serialize(c);
    }

    @Subscribe
    public void onDisconnect(DisconnectEvent event) {
        // Only the UUID is handed on; what gets cleaned up is decided by whoever supplied the
        // callback.
        onQuit.accept(event.getPlayer().getUniqueId());
    }

    @Subscribe
    public void onPing(ProxyPingEvent event) {
        ProxyConfig.Motd cfg = config.get().motd();
        List<Messages.ServerState> servers = sync.snapshot();
        // Only arena servers are counted. WAITING counts as free, and RESERVED, COUNTDOWN, RUNNING
        // or ENDING count as a match. For example, arenas in WAITING and RUNNING plus one lobby
        // give free 1 and matches 1, and an arena in any other status counts in neither.
        int matches = 0;
        int free = 0;
        for (Messages.ServerState s : servers) {
            if (s.role() != ServerRole.ARENA) continue;
            if (s.status() == ArenaStatus.WAITING) {
                free++;
            } else if (s.status() == ArenaStatus.RESERVED
                    || s.status() == ArenaStatus.COUNTDOWN
                    || s.status() == ArenaStatus.RUNNING
                    || s.status() == ArenaStatus.ENDING) {
                matches++;
            }
        }
        Motd.Numbers n = new Motd.Numbers(proxy.getPlayerCount(),
                queue.snapshot().queuedPlayers(),
                matches, free, maintenance.enabled());

        // Each hover line becomes a fake sample player with a random UUID, so the lines show up in
        // the client's player-list tooltip.
        List<ServerPing.SamplePlayer> sample = new ArrayList<>();
        for (String line : motd.hover(cfg, n)) {
            sample.add(new ServerPing.SamplePlayer(line, UUID.randomUUID()));
        }

        ServerPing ping = event.getPing();
        // A known client protocol in Velocity's supported list is echoed back, so the client shows
        // as compatible. Otherwise the ping keeps its own protocol number. Both cases use the
        // configured version name.
        int protocol = ping.getVersion().getProtocol();
        int clientProtocol = event.getConnection().getProtocolVersion().getProtocol();
        boolean supported = !event.getConnection().getProtocolVersion().isUnknown()
                && ProtocolVersion.SUPPORTED_VERSIONS.contains(event.getConnection().getProtocolVersion());
        event.setPing(ping.asBuilder()
                .description(motd.description(cfg, n))
                .version(new ServerPing.Version(supported ? clientProtocol : protocol, cfg.versionName()))
                .onlinePlayers(n.online())
                .maximumPlayers(cfg.maxPlayers())
                .samplePlayers(sample.toArray(new ServerPing.SamplePlayer[0]))
                .build());
    }
}
