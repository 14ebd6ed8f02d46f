package link.systemlukas.arenanet.protocol;

import java.util.List;
import java.util.Optional;

/**
 * A team-based game format.
 *
 * @param id         mode key (e.g. {@code duo})
 * @param displayName human-readable name
 * @param teams      number of opposing teams
 * @param teamSize   players per team
 * @param minPlayers minimum total players before a match can start (a full
 *                   {@code teams * teamSize} match always qualifies)
 */
public record GameMode(String id, String displayName, int teams, int teamSize, int minPlayers) {

    public static final GameMode DUO = new GameMode("duo", "Duo (2 teams of 2)", 2, 2, 2);
    public static final GameMode SQUAD = new GameMode("squad", "Squad (2 teams of 4)", 2, 4, 4);
    public static final GameMode CLASH = new GameMode("clash", "Clash (4 teams of 2)", 4, 2, 6);

    public static final List<GameMode> ALL = List.of(DUO, SQUAD, CLASH);

    /**
     * Allows 2 to 4 teams, and minPlayers from one per team up to full capacity. E.g. CLASH has 4
     * teams of 2, so 6 lies within 4..8.
     */
    public GameMode {
        if (teams < 2 || teams > 4) {
            throw new IllegalArgumentException("teams must be 2..4");
        }
        if (teamSize < 1) {
            throw new IllegalArgumentException("teamSize must be >= 1");
        }
        if (minPlayers < teams || minPlayers > teams * teamSize) {
            throw new IllegalArgumentException("minPlayers must be between teams and teams*teamSize");
        }
    }

    public int capacity() {
        return teams * teamSize;
    }

    /** Case-insensitive lookup by id. */
    public static Optional<GameMode> find(String id) {
        if (id == null) {
            return Optional.empty();
        }
        for (GameMode m : ALL) {
            // Ids compare ignoring case, so "DUO" finds DUO. An unknown id returns empty.
            if (m.id.equalsIgnoreCase(id)) {
                return Optional.of(m);
            }
        }
        return Optional.empty();
    }
}
