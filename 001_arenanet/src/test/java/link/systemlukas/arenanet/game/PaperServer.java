package link.systemlukas.arenanet.game;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import link.systemlukas.arenanet.protocol.Messages;

import org.bukkit.entity.Player;

/**
 * The Paper stand-in started as the README does: a folder whose plugins/ holds the game jar, the
 * settings in the environment, and its console driven line by line while its output is kept.
 */
final class PaperServer implements AutoCloseable {

    private final Process process;
    private final Writer console;
    private final List<String> out = new CopyOnWriteArrayList<>();

    private PaperServer(Process process) {
        this.process = process;
        this.console = process.outputWriter();
        Thread.ofVirtual().start(() -> new BufferedReader(new InputStreamReader(process.getInputStream(),
                StandardCharsets.UTF_8)).lines().forEach(out::add));
    }

    /** Starts the stand-in in dir with the game jar and waits until it is up. */
    static PaperServer start(Path dir, Map<String, String> env) throws IOException {
        Files.createDirectories(dir.resolve("plugins"));
        Files.copy(Path.of(System.getProperty("game.jar")), dir.resolve("plugins/game.jar"));
        ProcessBuilder pb = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-jar", System.getProperty("paper.jar")).directory(dir.toFile()).redirectErrorStream(true);
        pb.environment().putAll(env);
        PaperServer server = new PaperServer(pb.start());
        server.await(0, "Done");
        return server;
    }

    /** Sends console lines. */
    void send(String... lines) {
        try {
            for (String line : lines) console.write(line + "\n");
            console.flush();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The number of lines printed so far, to await what comes after. */
    int mark() {
        return out.size();
    }

    /** The first line from index from on that contains text; fails after 30 seconds. */
    String await(int from, String text) {
        long end = System.currentTimeMillis() + 30_000;
        for (int i = from; ; ) {
            for (; i < out.size(); i++) if (out.get(i).contains(text)) return out.get(i);
            if (System.currentTimeMillis() > end || !process.isAlive() && i >= out.size()) {
                List<String> all = List.copyOf(out);
                throw new AssertionError("the server never printed \"" + text + "\"; it printed:\n"
                        + String.join("\n", all.subList(Math.max(from, all.size() - 40), all.size())));
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Whether a line from index from on contains text. */
    boolean printed(int from, String text) {
        List<String> all = List.copyOf(out);
        return all.subList(from, all.size()).stream().anyMatch(l -> l.contains(text));
    }

    /** The offline-mode UUID the stand-in gives a player of that name. */
    static String uuid(String name) {
        return Player.offlineId(name).toString();
    }

    /** A team of these players, rated 1000, as the proxy assigns it. */
    static Messages.TeamAssign team(int team, String... names) {
        return new Messages.TeamAssign(team, java.util.Arrays.stream(names)
                .map(n -> new Messages.PlayerRef(Player.offlineId(n), n, 1000)).toList());
    }

    boolean exited(long seconds) throws InterruptedException {
        return process.waitFor(seconds, TimeUnit.SECONDS);
    }

    @Override
    public void close() throws InterruptedException {
        if (process.isAlive()) send("stop");
        if (!process.waitFor(20, TimeUnit.SECONDS)) process.destroyForcibly();
    }
}
