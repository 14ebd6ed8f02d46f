package link.systemlukas.arenanet.lobby.leaderboard;

import java.util.UUID;

/**
 * One leaderboard row.
 *
 * @param value the rating of the view: elo for the season, peak for the peak view
 */
public record LeaderboardEntry(int rank, UUID uuid, String name, int value, int wins, int losses) {
}
