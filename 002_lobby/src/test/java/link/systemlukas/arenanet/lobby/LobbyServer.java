/*
 * Builds a Bukkit Server inside this JVM around a temporary directory, loads the lobby and streak
 * plugin jars named by system properties, and drives it from a background thread that sleeps 50 ms
 * between cycles. Tests call start once and act through submit, join and run. They read results by
 * polling with await, chat and menuItem. All state sits in static fields, so only one server runs
 * per JVM. stop ends the tick loop, and the ticker thread then disables the plugins itself.
 */
package link.systemlukas.arenanet.lobby;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import link.systemlukas.arenanet.stub.paper.Console;
import link.systemlukas.arenanet.stub.paper.Text;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.WorldCreator;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;

/** The Paper stand-in in this JVM with the packaged lobby jar and the StreakRewards stand-in in plugins/, ticking 20 times a second. */
final class LobbyServer {
    static Server server;
    static Console console;
    static Plugin lobby;
    /**
     * Keyed by player name so that later chat calls still see what earlier calls drained; guarded
     * by chat's synchronized.
     */
    private static final Map<String, StringBuilder> received = new HashMap<>();

    static void start(Path dir, String config) throws Exception {
        // The plugin's data folder gets its config.yml before the plugins are loaded, so the
        // config is already there when the plugin is enabled.
        Path plugins = Files.createDirectories(dir.resolve("plugins/ArenaNetLobby"));
        Files.writeString(plugins.resolve("config.yml"), config);
        // Both system properties must be set; a missing one gives null, and Path.of throws on it.
        for (String jar : List.of(System.getProperty("lobby.jar"), System.getProperty("streak.jar"))) {
            Files.copy(Path.of(jar), dir.resolve("plugins").resolve(Path.of(jar).getFileName()));
        }
        server = new Server(dir.toFile(), 25599, 20);
        Bukkit.setServer(server);
        server.createWorld(new WorldCreator("world"));
        server.getPluginManager().loadPlugins(new File(dir.toFile(), "plugins"));
        server.getPluginManager().enablePlugins();
        lobby = server.getPluginManager().getPlugin("ArenaNetLobby");
        console = new Console(server);
        // Console lines are handled before the server tick in each cycle, so a submitted line
        // takes effect on this thread. Work time adds to the 50 ms sleep, so the loop runs 20
        // times a second at most.
        Thread ticker = new Thread(() -> {
            while (server.isRunning()) {
                console.tick();
                server.tick();
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    return;
                }
            }
            // Runs only once shutdown makes isRunning false, so plugins are disabled on the same
            // thread that ticked them.
            server.getPluginManager().disablePlugins();
        }, "stand-in ticks");
        ticker.start();
    }

    static void stop() {
        // The null check lets stop run even when start failed before the server was built.
        if (server != null) server.shutdown();
    }

    /** A console line, handled on the server thread. */
    static void submit(String line) {
        console.submit(line);
    }

    static Player join(String name) {
        submit("join " + name);
        // getPlayerExact stays null until the ticker has handled the join line, and await polls
        // until then.
        return await(name + " online", () -> server.getPlayerExact(name));
    }

    /** Runs on the server thread and waits for it. */
    static void run(Runnable work) throws Exception {
        CompletableFuture<Void> done = new CompletableFuture<>();
        // Needs start to have set lobby. If work throws, done is never completed, and get fails
        // with a timeout after 5 s.
        Bukkit.getScheduler().runTask(lobby, () -> {
            work.run();
            done.complete(null);
        });
        done.get(5, TimeUnit.SECONDS);
    }

    /** Waits up to 10 s for a non-null, non-false value. */
    static <T> T await(String what, Supplier<T> probe) {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            T v = probe.get();
            // A Boolean probe ends only on true; any other type ends on any non-null value. fail
            // throws, so the loop cannot outlive the deadline.
            if (v != null && !Boolean.FALSE.equals(v)) return v;
            if (System.currentTimeMillis() > end) fail("timed out waiting until " + what);
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Everything the player was sent so far (chat, titles, action bars). */
    static synchronized String chat(Player p) {
        // drainReceived empties the player's own queue, so this buffer is the only lasting record;
        // the result grows with each call.
        StringBuilder b = received.computeIfAbsent(p.getName(), k -> new StringBuilder());
        p.drainReceived().forEach(s -> b.append(s).append('\n'));
        return b.toString();
    }

    static void awaitChat(Player p, String text) {
        await(p.getName() + " is sent \"" + text + "\"", () -> chat(p).contains(text));
    }

    /** Name and lore of an item of the open menu, as plain text. */
    static String menuItem(Player p, int slot) {
        var top = p.getOpenInventory().getTopInventory();
        // A slot past the menu size or an empty slot gives "" instead of an exception, which lets
        // await keep polling.
        ItemStack it = slot < top.getSize() ? top.getItem(slot) : null;
        if (it == null) return "";
        var meta = it.getItemMeta();
        // Missing lore becomes empty text. The result is the material name, a space, the plain
        // display name, a newline and then the lore lines joined by newlines.
        String lore = meta.lore() == null ? "" : meta.lore().stream().map(Text::plain).collect(Collectors.joining("\n"));
        return it.getType() + " " + Text.plain(meta.displayName()) + "\n" + lore;
    }
}
