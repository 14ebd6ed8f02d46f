package link.systemlukas.arenanet.lobby.leaderboard;

/** Which ranking a leaderboard shows: this season's rating or the season's peak. */
public enum RankingView {
    SEASON, PEAK;

    public RankingView other() {
        return this == SEASON ? PEAK : SEASON;
    }
}
