package link.systemlukas.arenanet.lobby.leaderboard;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

/** The last snapshot per mode and when it was taken; a failed refresh keeps the old data. */
public final class LeaderboardCache {

    private record Stamped(LeaderboardSnapshot snapshot, long at) {
    }

    private final Map<String, Stamped> byMode = new ConcurrentHashMap<>();
    private volatile boolean failing;

    public Optional<LeaderboardSnapshot> get(String modeId) {
        return Optional.ofNullable(byMode.get(modeId)).map(Stamped::snapshot);
    }

    /** Milliseconds since the mode's snapshot was taken; 0 without one. */
    public long ageMillis(String modeId, long nowMillis) {
        Stamped s = byMode.get(modeId);
        return s == null ? 0 : Math.max(0, nowMillis - s.at());
    }

    public boolean failing() {
        return failing;
    }

    void put(String modeId, LeaderboardSnapshot snapshot, long nowMillis) {
        byMode.put(modeId, new Stamped(snapshot, nowMillis));
    }

    void failing(boolean value) {
        failing = value;
    }
}
