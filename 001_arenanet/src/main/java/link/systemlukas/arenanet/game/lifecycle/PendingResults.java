package link.systemlukas.arenanet.game.lifecycle;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import link.systemlukas.arenanet.protocol.Messages;

/**
 * Match results waiting to be acknowledged.
 *
 * <p>Each result is resent every {@code retryMs} until it is recorded, and dropped once it is
 * older than {@code maxAgeMs}. Insertion order is kept.
 *
 * <p><b>Threading:</b> all methods are {@code synchronized}.
 */
public final class PendingResults {

    /** Minimum time between two sends of the same result. */
    private final long retryMs;

    /** A result older than this is dropped without being sent again. */
    private final long maxAgeMs;

    private record Entry(Messages.MatchResult result, long addedAt, long lastSent) {
    }

    private final Map<String, Entry> pending = new LinkedHashMap<>();

    public PendingResults(long retryMs, long maxAgeMs) {
        this.retryMs = retryMs;
        this.maxAgeMs = maxAgeMs;
    }

    public synchronized void add(Messages.MatchResult result, long nowMs) {
        // lastSent starts far in the past so the first send is due immediately.
        pending.put(result.matchId(), new Entry(result, nowMs, -(1L << 62)));
    }

    public synchronized boolean recorded(String matchId) {
        // False for an unknown, already recorded or expired id.
        return pending.remove(matchId) != null;
    }

    /** Results worth (re)sending right now; expired ones are dropped on the way. */
    public synchronized List<Messages.MatchResult> due(long nowMs) {
        List<Messages.MatchResult> out = new ArrayList<>();
        var it = pending.entrySet().iterator();
        // Sends are written back after the walk; the keys already exist, so order is unchanged.
        Map<String, Entry> updates = new LinkedHashMap<>();
        while (it.hasNext()) {
            var e = it.next();
            var v = e.getValue();
            // Strictly older than maxAgeMs; a result exactly maxAgeMs old is still sent.
            if (nowMs - v.addedAt() > maxAgeMs) {
                it.remove();
                continue;
            }
            // E.g. retryMs 5000 and last sent at 12000: due again from 17000.
            if (nowMs - v.lastSent() >= retryMs) {
                out.add(v.result());
                // Record this send as the last one.
                updates.put(e.getKey(), new Entry(v.result(), v.addedAt(), nowMs));
            }
        }
        pending.putAll(updates);
        return out;
    }

    public synchronized int size() {
        return pending.size();
    }
}
