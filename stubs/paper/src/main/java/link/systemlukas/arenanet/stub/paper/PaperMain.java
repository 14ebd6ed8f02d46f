// Stand-in: the main class of the Paper stand-in. Run it in a server folder: it loads the world
// and the plugins in ./plugins, enables them, ticks 20 times a second and reads console lines.
package link.systemlukas.arenanet.stub.paper;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.Properties;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.WorldCreator;

public final class PaperMain {
    private PaperMain() {
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        logging();
        File dir = new File("").getAbsoluteFile();
        Properties props = new Properties();
        File propsFile = new File(dir, "server.properties");
        if (propsFile.exists()) {
            try (Reader r = Files.newBufferedReader(propsFile.toPath())) {
                props.load(r);
            }
        }
        // Only three server.properties keys are read: server-port, max-players and level-name; any
        // other property a real server honours is ignored here.
        Server server = new Server(dir, Integer.parseInt(props.getProperty("server-port", "25565")),
                Integer.parseInt(props.getProperty("max-players", "20")));
        Bukkit.setServer(server);
        // Only the one world named by level-name is created, whereas a real server also sets up
        // the nether and the end by default.
        server.createWorld(new WorldCreator(props.getProperty("level-name", "world")));
        File plugins = new File(dir, "plugins");
        plugins.mkdirs();
        server.getPluginManager().loadPlugins(plugins);
        server.getPluginManager().enablePlugins();

        Console console = new Console(server);
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) console.submit(line);
            } catch (IOException e) {
                server.getLogger().warning("Console closed: " + e.getMessage());
            }
        }, "Console reader");
        reader.setDaemon(true);
        reader.start();
        server.getLogger().info("Done: type `help` for the console verbs");

        long next = System.nanoTime();
        try {
            while (server.isRunning()) {
                console.tick();
                server.tick();
                next += 50_000_000L;
                long wait = next - System.nanoTime();
                if (wait > 0) Thread.sleep(wait / 1_000_000L, (int) (wait % 1_000_000L));
                else next = System.nanoTime();
            }
        } catch (RuntimeException | Error e) {
            server.getLogger().log(java.util.logging.Level.SEVERE, "The server thread crashed", e);
        } finally {
            server.getLogger().info("Stopping the server");
            console.quitAll();
            server.getPluginManager().disablePlugins();
            for (org.bukkit.World w : server.getWorlds()) w.save();
            System.exit(0);
        }
    }

    /** One line per record: "[12:00:00 INFO] [Plugin] message". */
    private static void logging() {
        Logger root = Logger.getLogger("");
        for (Handler h : root.getHandlers()) root.removeHandler(h);
        Handler h = new Handler() {
            @Override
            public void publish(LogRecord r) {
                if (isLoggable(r)) System.out.print(getFormatter().format(r));
                flush();
            }

            @Override
            public void flush() { System.out.flush(); }

            @Override
            public void close() {
            }
        };
        h.setFormatter(new Formatter() {
            private final DateTimeFormatter time = DateTimeFormatter.ofPattern("HH:mm:ss");

            @Override
            public String format(LogRecord r) {
                String name = r.getLoggerName();
                String from = name == null || name.isEmpty() || name.equals("Server") ? "" : "[" + name + "] ";
                StringBuilder b = new StringBuilder("[" + LocalTime.now().format(time) + " " + r.getLevel() + "] "
                        + from + formatMessage(r) + System.lineSeparator());
                if (r.getThrown() != null) {
                    java.io.StringWriter w = new java.io.StringWriter();
                    r.getThrown().printStackTrace(new java.io.PrintWriter(w));
                    b.append(w);
                }
                return b.toString();
            }
        });
        root.addHandler(h);
    }
}
