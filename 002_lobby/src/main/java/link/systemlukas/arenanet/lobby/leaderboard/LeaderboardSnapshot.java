package link.systemlukas.arenanet.lobby.leaderboard;

import java.util.List;

/** The top rows of one mode and season, in both views. */
public record LeaderboardSnapshot(int season, List<LeaderboardEntry> seasonTop, List<LeaderboardEntry> peakTop) {
}
