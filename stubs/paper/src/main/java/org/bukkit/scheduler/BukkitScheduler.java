// Stand-in: runs tasks on the server thread at their tick, or on a pool for async tasks.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.PriorityQueue;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;

import org.bukkit.plugin.Plugin;

public class BukkitScheduler {
    private final AtomicInteger ids = new AtomicInteger();
    private final Queue<BukkitTask> incoming = new ConcurrentLinkedQueue<>();
    private final PriorityQueue<BukkitTask> queue = new PriorityQueue<>(
            Comparator.comparingLong((BukkitTask t) -> t.nextTick).thenComparingInt(BukkitTask::getTaskId));
    private final ExecutorService async = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "Scheduler async");
        t.setDaemon(true);
        return t;
    });
    private volatile long tick;

    public BukkitTask runTask(Plugin plugin, Runnable task) { return add(plugin, task, 0, -1, true); }

    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) { return add(plugin, task, delay, -1, true); }

    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        // A negative period makes the task repeat every tick here, while Bukkit's scheduler treats
        // a period below -1 as not repeating.
        return add(plugin, task, delay, Math.max(1, period), true);
    }

    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) { return add(plugin, task, 0, -1, false); }

    public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period) {
        return add(plugin, task, delay, Math.max(1, period), false);
    }

    public void cancelTasks(Plugin plugin) {
        for (BukkitTask t : incoming) if (t.getOwner() == plugin) t.cancel();
        synchronized (queue) {
            for (BukkitTask t : queue) if (t.getOwner() == plugin) t.cancel();
        }
    }

    private BukkitTask add(Plugin plugin, Runnable task, long delay, long period, boolean sync) {
        // Bukkit throws IllegalPluginAccessException for this case, but this stub throws
        // IllegalStateException with the same message.
        if (!plugin.isEnabled()) throw new IllegalStateException("Plugin attempted to register task while disabled");
        BukkitTask t = new BukkitTask(ids.incrementAndGet(), plugin, task, tick + Math.max(1, delay), period, sync);
        incoming.add(t);
        return t;
    }

    /** Runs (or, for async tasks, starts) every task due at this tick, on the server thread. */
    public void heartbeat(long now) {
        tick = now;
        List<BukkitTask> due = new ArrayList<>();
        synchronized (queue) {
            for (BukkitTask t; (t = incoming.poll()) != null; ) queue.add(t);
            while (!queue.isEmpty() && queue.peek().nextTick <= now) due.add(queue.poll());
        }
        for (BukkitTask t : due) {
            if (t.isCancelled()) continue;
            if (t.isSync()) run(t);
            else async.execute(() -> run(t));
            if (t.period() > 0 && !t.isCancelled()) {
                t.nextTick = now + t.period();
                synchronized (queue) {
                    queue.add(t);
                }
            }
        }
    }

    private static void run(BukkitTask t) {
        try {
            t.work().run();
        } catch (Throwable e) {
            t.getOwner().getLogger().log(Level.WARNING,
                    "Task #" + t.getTaskId() + " for " + t.getOwner().getName() + " generated an exception", e);
        }
    }
}
