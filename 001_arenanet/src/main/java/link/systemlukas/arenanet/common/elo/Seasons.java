package link.systemlukas.arenanet.common.elo;

import java.time.Instant;
import java.time.YearMonth;
import java.time.ZoneOffset;

/**
 * Season identifiers for the automatic season reset.
 *
 * <p>Seasons are calendar months in UTC, encoded as <code>yyyyMM</code>.
 */
public final class Seasons {

    private Seasons() {}

    /** The season containing the given instant (epoch millis, UTC month). */
    public static int idOf(long epochMillis) {
        YearMonth ym = YearMonth.from(Instant.ofEpochMilli(epochMillis).atZone(ZoneOffset.UTC));
        // Year times 100 plus month, so month 3 encodes with the suffix 03 and ids sort in
        // calendar order.
        return ym.getYear() * 100 + ym.getMonthValue();
    }

    public static long startMillis(int season) {
        return toYearMonth(season).atDay(1).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli();
    }

    public static long endMillis(int season) {
        // Exclusive end: the first instant of the following month, which is also the next season's
        // start.
        return toYearMonth(season).plusMonths(1).atDay(1).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli();
    }

    /** The season immediately before the given one. */
    public static int previous(int season) {
        // minusMonths rolls the year back, so a January id yields December of the year before
        // rather than month 00.
        YearMonth ym = toYearMonth(season).minusMonths(1);
        return ym.getYear() * 100 + ym.getMonthValue();
    }

    /** Soft reset: midpoint between the actual rating and the start rating. */
    public static int softReset(int previousRating) {
        // Example: 1400 becomes 1200, and 600 becomes 800; integer division truncates toward zero,
        // so 1001 and 999 both become 1000.
        return Math.max(Elo.MIN_RATING, Elo.START_RATING + (previousRating - Elo.START_RATING) / 2);
    }

    private static YearMonth toYearMonth(int season) {
        int month = season % 100;
        // Rejects month 00, months above 12 and years before 1970.
        if (month < 1 || month > 12 || season / 100 < 1970) {
            throw new IllegalArgumentException("not a season id: " + season);
        }
        return YearMonth.of(season / 100, month);
    }
}
