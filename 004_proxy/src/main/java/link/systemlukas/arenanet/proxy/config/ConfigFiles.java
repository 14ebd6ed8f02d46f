package link.systemlukas.arenanet.proxy.config;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import link.systemlukas.arenanet.proxy.text.MessageCatalog;

/**
 * Manages the proxy's two plugin-owned files: {@code config.yml} and {@code messages.yml} inside
 * the given directory.
 *
 * <p>Missing files are written from the bundled defaults; existing files are never overwritten.
 * Loading the config reports unknown keys as errors.
 */
public final class ConfigFiles {

    private final Path dir;
    private final Function<String, String> env;

    public ConfigFiles(Path dir, Function<String, String> env) {
        this.dir = dir;
        this.env = env;
    }

    /** Writes missing files from the bundled defaults. Never overwrites existing files. */
    public void ensureDefaults() throws IOException {
        // Creates the directory before any file is written; does nothing if it already exists.
        Files.createDirectories(dir);
        for (String name : new String[] {"config.yml", "messages.yml"}) {
            Path target = dir.resolve(name);
            // An existing file is kept even when it lacks newer keys; those keys then take the
            // defaults in code.
            if (!Files.exists(target)) {
                Files.writeString(target, bundled(name), StandardCharsets.UTF_8);
            }
        }
    }

    /** Loads and validates {@code config.yml}; unknown keys become errors. */
    public ProxyConfig loadConfig() throws IOException {
        Settings s = Settings.parse(Files.readString(dir.resolve("config.yml"), StandardCharsets.UTF_8), env);
        ProxyConfig config = ProxyConfig.from(s);
        // Unknown keys: anything in config.yml that the bundled defaults lack (motd.hover excepted).
        List<String> unknown = new ArrayList<>();
        // The keys of the bundled config define the known settings. Only keys in the file are
        // compared, so environment overrides are never reported.
        Settings defaults = Settings.parse(bundled("config.yml"), env);
        for (String key : s.keys()) {
            // A prefix match, so motd.hover and any key flattened beneath it are accepted.
            if (!defaults.keys().contains(key) && !key.startsWith("motd.hover")) {
                unknown.add("unknown setting '" + key + "'");
            }
        }
        if (unknown.isEmpty()) {
            return config;
        }
        // Unknown keys go after the validation errors. Every other field is copied into the new
        // record, so a new ProxyConfig component must be passed here too.
        List<String> all = new ArrayList<>(config.errors());
        all.addAll(unknown);
        return new ProxyConfig(config.redisUrl(), config.queue(), config.party(), config.database(), config.motd(),
                config.metricsPort(), config.defaultMaintenanceReason(), config.staff(), List.copyOf(all));
    }

    /** Loads {@code messages.yml} over the bundled catalog. */
    public MessageCatalog loadMessages() throws IOException {
        // Messages ignore environment overrides; the lookup always returns null.
        Settings defaults = Settings.parse(bundled("messages.yml"), k -> null);
        Settings custom = Settings.parse(Files.readString(dir.resolve("messages.yml"), StandardCharsets.UTF_8),
                k -> null);
        return MessageCatalog.of(defaults, custom);
    }

    /** Reads a bundled default resource. */
    public static String bundled(String name) throws IOException {
        // The leading slash resolves from the classpath root, not this class's package.
        try (InputStream in = ConfigFiles.class.getResourceAsStream("/" + name)) {
            // A resource missing from the jar is reported as an IOException.
            if (in == null) {
                throw new IOException("missing bundled resource " + name);
            }
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
