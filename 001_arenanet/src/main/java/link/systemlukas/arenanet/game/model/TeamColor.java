package link.systemlukas.arenanet.game.model;

import java.util.Locale;
import java.util.Optional;

/**
 * One of the four teams, with its index, display name and hex colour.
 */
public enum TeamColor {

    EMBER(0, "Ember", "#ff5a36"),
    TIDE(1, "Tide", "#29c7d9"),
    MOSS(2, "Moss", "#8fd14f"),
    SUN(3, "Sun", "#ffd23f");

    private final int index;
    private final String displayName;
    private final String hex;

    TeamColor(int index, String displayName, String hex) {
        this.index = index;
        this.displayName = displayName;
        this.hex = hex;
    }

    public int index() {
        return index;
    }

    public String displayName() {
        return displayName;
    }

    public String hex() {
        return hex;
    }

    /** Lower-case identifier of this team. */
    public String id() {
        // Locale.ROOT keeps ids stable under any default locale, so "tide" and the other ids are
        // the same on every server.
        return name().toLowerCase(Locale.ROOT);
    }

    /** Open MiniMessage tag for this colour, e.g. {@code <#ff5a36>}. */
    public String tag() {
        return "<" + hex + ">";
    }

    /** The colour as a packed RGB integer. */
    public int rgb() {
        // Drops the leading '#' and parses the rest as base 16, e.g. "#ff5a36" gives 0xff5a36 =
        // 16734774.
        return Integer.parseInt(hex.substring(1), 16);
    }

    public static Optional<TeamColor> byIndex(int index) {
        for (TeamColor c : values()) {
            // Matches the index field, not the ordinal. An unknown index gives empty.
            if (c.index == index) {
                return Optional.of(c);
            }
        }
        return Optional.empty();
    }

    public static Optional<TeamColor> byId(String id) {
        if (id == null) return Optional.empty();
        for (TeamColor c : values()) {
            // The input is trimmed and matched case-insensitively, so " Tide " finds TIDE.
            if (c.id().equalsIgnoreCase(id.trim())) {
                return Optional.of(c);
            }
        }
        return Optional.empty();
    }
}
