package link.systemlukas.arenanet.game.build;

import java.util.PriorityQueue;

/**
 * Actions due at a match time, run in time order on the server thread. An action may schedule
 * another while they run.
 */
public final class DelayedActions {

    private record Action(long atMs, long seq, Runnable work) {
    }

    private final PriorityQueue<Action> queue = new PriorityQueue<>((a, b) -> a.atMs != b.atMs
            ? Long.compare(a.atMs, b.atMs) : Long.compare(a.seq, b.seq));
    private long seq;

    public void schedule(long atMatchMs, Runnable work) {
        queue.add(new Action(atMatchMs, seq++, work));
    }

    /** Runs every action due at or before now. */
    public void runDue(long nowMs) {
        while (!queue.isEmpty() && queue.peek().atMs() <= nowMs) queue.poll().work().run();
    }

    /** Runs everything still pending, as at the end of a match. */
    public void flush() {
        runDue(Long.MAX_VALUE);
    }

    /** Drops everything pending without running it. */
    public void clear() {
        queue.clear();
    }
}
