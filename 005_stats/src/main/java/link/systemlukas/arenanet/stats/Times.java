package link.systemlukas.arenanet.stats;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;

/** UTC epoch millis ↔ {@link LocalDateTime} (the storage timezone is always UTC). */
final class Times {
    private Times() {
    }

    static LocalDateTime utc(long epochMillis) {
        // Both directions use UTC, so millis(utc(m)) == m; e.g. 0 maps to 1970-01-01T00:00.
        return LocalDateTime.ofInstant(Instant.ofEpochMilli(epochMillis), ZoneOffset.UTC);
    }

    static long millis(LocalDateTime utc) {
        return utc.toInstant(ZoneOffset.UTC).toEpochMilli();
    }
}
