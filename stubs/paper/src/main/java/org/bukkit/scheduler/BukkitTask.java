// Stand-in: a scheduled task.
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

public class BukkitTask {
    private final int id;
    private final Plugin owner;
    private final Runnable work;
    private final long period;
    private final boolean sync;
    volatile long nextTick;
    private volatile boolean cancelled;

    BukkitTask(int id, Plugin owner, Runnable work, long nextTick, long period, boolean sync) {
        this.id = id;
        this.owner = owner;
        this.work = work;
        this.nextTick = nextTick;
        this.period = period;
        this.sync = sync;
    }

    public int getTaskId() { return id; }

    public Plugin getOwner() { return owner; }

    public boolean isSync() { return sync; }

    public boolean isCancelled() { return cancelled; }

    /**
     * Only sets a flag here; in Bukkit, cancel() goes through the scheduler to stop the task.
     */
    public void cancel() { cancelled = true; }

    long period() { return period; }

    Runnable work() { return work; }
}
