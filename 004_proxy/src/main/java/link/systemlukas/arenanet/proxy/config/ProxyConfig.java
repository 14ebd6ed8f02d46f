/*
 * Reads every setting through Settings with a default and an allowed range, converts second-based
 * values to milliseconds and groups them into nested records. Bad values never throw: Settings
 * falls back to the default and records a message, and staff entries that are not UUIDs add their
 * own messages. All messages end up in errors, and valid() is true only when that list is empty.
 * ConfigFiles.loadConfig rebuilds the record to append unknown-key errors.
 */
package link.systemlukas.arenanet.proxy.config;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import link.systemlukas.arenanet.common.match.MatchmakerSettings;

/** Validated view of {@code config.yml} handed to the plugin. */
public record ProxyConfig(
        String redisUrl,
        Queue queue,
        Party party,
        Database database,
        Motd motd,
        int metricsPort,
        String defaultMaintenanceReason,
        Set<UUID> staff,
        List<String> errors
) {

    /**
     * Every duration here is in milliseconds; tickMillis is read directly in millis, the rest are
     * converted from seconds.
     */
    public record Queue(
            MatchmakerSettings matchmaker,
            long tickMillis,
            long eloCacheMillis,
            long assignHoldMillis,
            long assignConfirmMillis,
            long suspectArenaMillis) {
    }

    public record Party(int maxSize, long inviteExpireMillis) {
    }

    public record Database(String url, String user, String password, int poolSize) {
        /**
         * With the default empty URL the database stays disabled until a URL is configured.
         */
        public boolean enabled() {
            return !url.isBlank();
        }
    }

    public record Motd(
            String line1,
            String line2,
            String maintenanceLine2,
            String versionName,
            List<String> hover,
            int maxPlayers) {
    }

    /** Builds the config, reporting validation errors (with safe defaults). */
    public static ProxyConfig from(Settings s) {
        // Holds errors found here, kept apart from those Settings collects itself.
        List<String> extra = new ArrayList<>();
        // Seconds become milliseconds via 1000L, e.g. a widen interval of 5 gives 5000; an
        // out-of-range value such as 6000 for window-start falls back to 100 and adds an error.
        MatchmakerSettings matchmaker = new MatchmakerSettings(
                s.integer("queue.window-start", 100, 0, 5000),
                s.integer("queue.window-widen-step", 25, 0, 1000),
                s.integer("queue.window-widen-interval-seconds", 5, 1, 600) * 1000L,
                s.integer("queue.window-unlimited-after-seconds", 60, 1, 3600) * 1000L,
                s.integer("queue.partial-start-seconds", 45, 1, 3600) * 1000L);
        Queue queue = new Queue(
                matchmaker,
                s.integer("queue.tick-millis", 1000, 200, 10_000),
                s.integer("queue.elo-cache-seconds", 30, 1, 3600) * 1000L,
                s.integer("queue.assign-hold-seconds", 5, 1, 60) * 1000L,
                s.integer("queue.assign-confirm-seconds", 12, 3, 120) * 1000L,
                s.integer("queue.suspect-arena-seconds", 30, 1, 600) * 1000L);
        // Party size is limited to 2 through 8, default 4; invite expiry defaults to 60 s, or
        // 60000 ms.
        Party party = new Party(
                s.integer("party.max-size", 4, 2, 8),
                s.integer("party.invite-expire-seconds", 60, 5, 3600) * 1000L);
        Database db = new Database(
                s.string("db.url", ""),
                s.string("db.user", "arenanet_ro"),
                s.string("db.password", ""),
                s.integer("db.pool-size", 2, 1, 8));
        // The built-in hover lines apply only when motd.hover is absent from both the file and the
        // environment.
        Motd motd = new Motd(
                s.string("motd.line-1",
                        "<#ff7a1a><b>ARENANET</b></#ff7a1a> <dark_gray>|</dark_gray> <#f3ead8>Core Siege network"),
                s.string("motd.line-2",
                        "<#ffd23f><online></#ffd23f> <#a89d8b>online</#a89d8b> <dark_gray>|</dark_gray> "
                                + "<#ffd23f><queued></#ffd23f> <#a89d8b>in queue</#a89d8b> <dark_gray>|</dark_gray> "
                                + "<#ffd23f><matches></#ffd23f> <#a89d8b>matches running</#a89d8b>"),
                s.string("motd.maintenance-line-2",
                        "<#ef5350>Maintenance</#ef5350> <dark_gray>|</dark_gray> <#a89d8b>back soon"),
                s.string("motd.version-name", "ArenaNet 1.21.x"),
                s.has("motd.hover") ? s.strings("motd.hover") : List.of(
                        "<#ff7a1a><b>ARENANET</b>",
                        "<#a89d8b>Players online: <#ffd23f><online>",
                        "<#a89d8b>In queue: <#ffd23f><queued>",
                        "<#a89d8b>Matches running: <#ffd23f><matches>",
                        "<#a89d8b>Free arenas: <#ffd23f><free>"),
                s.integer("motd.max-players", 200, 1, 100_000));
        Set<UUID> staff = new HashSet<>();
        // A bad UUID is reported and skipped while the valid entries are still kept.
        for (String id : s.strings("permissions.staff")) {
            try {
                staff.add(UUID.fromString(id));
            } catch (IllegalArgumentException e) {
                extra.add("permissions.staff: '" + id + "' is not a UUID");
            }
        }
        // Port range check includes 0 at the low end.
        int metricsPort = s.integer("metrics.port", 9100, 0, 65535);
        // Settings appends range and type errors as values are read, so this copy must come after
        // every lookup; a read placed later would lose its error.
        List<String> errors = new ArrayList<>(s.errors());
        errors.addAll(extra);
        // The staff set and error list are stored as immutable copies.
        return new ProxyConfig(
                s.string("redis.url", ""), queue, party, db, motd,
                metricsPort,
                s.string("maintenance.default-reason", "Scheduled maintenance"),
                Set.copyOf(staff),
                List.copyOf(errors));
    }

    /**
     * True only when neither Settings nor this builder found a problem.
     */
    public boolean valid() {
        return errors.isEmpty();
    }
}
