// Stand-in for the Velocity proxy program: loads the plugin jars in ./plugins with Guice and reads console lines.
package link.systemlukas.arenanet.stubs.velocity;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.inject.Guice;
import com.velocitypowered.api.command.CommandSource;
import com.velocitypowered.api.event.proxy.ProxyInitializeEvent;
import com.velocitypowered.api.permission.Tristate;
import com.velocitypowered.api.plugin.annotation.DataDirectory;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ProxyServer;
import com.velocitypowered.api.proxy.server.RegisteredServer;
import com.velocitypowered.api.proxy.server.ServerPing;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;

import net.kyori.adventure.text.Component;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class VelocityStandIn {
    /** The console: every permission granted, replies printed. */
    public static final CommandSource CONSOLE = new CommandSource() {
        @Override
        public void sendMessage(Component message) {
            System.out.println(ProxyServer.plain(message));
        }

        @Override
        public Tristate getPermissionValue(String permission) {
            return Tristate.TRUE;
        }
    };

    private final ProxyServer proxy = new ProxyServer();

    public static void main(String[] args) throws Exception {
        System.setProperty("org.slf4j.simpleLogger.logFile", "System.out");
        VelocityStandIn standIn = new VelocityStandIn();
        standIn.start(Path.of("plugins"));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null && standIn.console(line.strip())) {
            // next line
        }
        standIn.proxy().shutdown();
    }

    public ProxyServer proxy() {
        return proxy;
    }

    /** Builds every plugin jar's main class with Guice, registers it as a listener, then fires the init event. */
    public void start(Path pluginDir) throws IOException, ReflectiveOperationException {
        Files.createDirectories(pluginDir);
        try (DirectoryStream<Path> jars = Files.newDirectoryStream(pluginDir, "*.jar")) {
            // Jars load in directory order with no dependency check, where Velocity orders plugins
            // by their declared dependencies.
            for (Path jar : jars) {
                URLClassLoader loader = new URLClassLoader(new URL[] {jar.toUri().toURL()}, getClass().getClassLoader());
                URL descriptor = loader.findResource("velocity-plugin.json");
                if (descriptor == null) {
                    System.out.println(jar + " has no velocity-plugin.json, skipped");
                    continue;
                }
                JsonObject desc;
                try (InputStream s = descriptor.openStream()) {
                    desc = JsonParser.parseString(new String(s.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
                }
                String id = desc.get("id").getAsString();
                Class<?> main = loader.loadClass(desc.get("main").getAsString());
                // Binds only the proxy, a logger and the data folder, where Velocity's injector
                // also offers its managers and the plugin's container.
                Object plugin = Guice.createInjector(binder -> {
                    binder.bind(ProxyServer.class).toInstance(proxy);
                    binder.bind(Logger.class).toInstance(LoggerFactory.getLogger(id));
                    binder.bind(Path.class).annotatedWith(DataDirectory.class).toInstance(pluginDir.resolve(id));
                }).getInstance(main);
                proxy.getEventManager().register(plugin, plugin);
                System.out.println("loaded plugin " + id + " " + desc.get("version").getAsString());
            }
        }
        proxy.getEventManager().fire(new ProxyInitializeEvent());
    }

    /** Runs one console line; false after stop. */
    public boolean console(String line) {
        String[] w = line.split(" +", 3);
        String verb = w[0];
        boolean named = List.of("join", "quit", "as", "look", "kick").contains(verb);
        if (named && w.length < 2) {
            System.out.println(verb + " needs a player name");
            return true;
        }
        Optional<Player> player = named ? proxy.getPlayer(w[1]) : Optional.empty();
        if (named && !verb.equals("join") && player.isEmpty()) {
            System.out.println(w[1] + " is not online");
            return true;
        }
        switch (verb) {
            case "" -> { }
            case "join" -> proxy.login(w[1]);
            case "quit" -> player.get().disconnect(Component.text("Disconnected"));
            case "as" -> {
                String command = w.length > 2 ? w[2].replaceFirst("^/", "") : "";
                if (!proxy.getCommandManager().execute(player.get(), command)) {
                    System.out.println(w[1] + ": /" + command + " is no proxy command, it goes to the backend");
                }
            }
            case "look" -> {
                System.out.println(w[1] + " is on " + player.get().getCurrentServer().map(c -> c.getServerInfo().getName()).orElse("no server"));
                player.get().takeReceived().forEach(m -> System.out.println("  " + m));
            }
            case "kick" -> proxy.kick(player.get(), Component.text(w.length > 2 ? w[2] : "Kicked"));
            case "ping" -> {
                ServerPing ping = proxy.ping();
                System.out.println(ProxyServer.plain(ping.description()));
                System.out.println("version " + ping.version().name() + " (protocol " + ping.version().protocol() + "), players "
                        + ping.online() + "/" + ping.max());
                ping.sample().forEach(p -> System.out.println("  " + p.name().replaceAll("§.", "")));
            }
            case "servers" -> {
                for (RegisteredServer s : proxy.getAllServers()) {
                    System.out.println(s.getServerInfo().getName() + " " + s.getServerInfo().getAddress().getHostString() + ":"
                            + s.getServerInfo().getAddress().getPort() + " players " + s.getPlayersConnected().size());
                }
            }
            case "stop" -> {
                return false;
            }
            default -> {
                if (!proxy.getCommandManager().execute(CONSOLE, line)) {
                    System.out.println("Unknown command: " + line);
                }
            }
        }
        return true;
    }
}
