/*
 * Formats elapsed time as m:ss.mmm or m:ss strings, with minutes unbounded.
 */
package link.systemlukas.arenanet.lobby.util;

/** Time formatting helpers. */
public final class TimeFormat {

    private TimeFormat() {
    }

    /** Stopwatch display: 1:23.456 for minutes:seconds.millis. */
    public static String stopwatch(long millis) {
        // Negative input clamps to zero; for example 83456 ms gives 1 minute, 23 seconds and 456
        // ms, shown as 1:23.456.
        long ms = Math.max(0L, millis);
        long minutes = ms / 60_000;
        long seconds = (ms / 1000) % 60;
        long rest = ms % 1000;
        return String.format("%d:%02d.%03d", minutes, seconds, rest);
    }

    /** Clock display: 1:23 for minutes:seconds. */
    public static String clock(long seconds) {
        long s = Math.max(0L, seconds);
        return String.format("%d:%02d", s / 60, s % 60);
    }
}
