// Stand-in for Velocity's Scheduler: delayed and repeating tasks on a small thread pool.
package com.velocitypowered.api.scheduler;

import java.time.Duration;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.LoggerFactory;

public final class Scheduler {
    private final ScheduledExecutorService pool = Executors.newScheduledThreadPool(2, r -> {
        Thread t = new Thread(r, "scheduler");
        t.setDaemon(true);
        return t;
    });

    public TaskBuilder buildTask(Object plugin, Runnable task) {
        // Ignores the plugin argument, where Velocity ties the task to that plugin's container.
        return new TaskBuilder(task);
    }

    public void shutdown() {
        pool.shutdownNow();
    }

    public final class TaskBuilder {
        private final Runnable task;
        private Duration delay = Duration.ZERO;
        private Duration repeat;

        private TaskBuilder(Runnable task) {
            this.task = task;
        }

        public TaskBuilder delay(Duration delay) {
            this.delay = delay;
            return this;
        }

        public TaskBuilder repeat(Duration repeat) {
            this.repeat = repeat;
            return this;
        }

        /**
         * Returns nothing, where Velocity returns a task handle that can cancel it.
         */
        public void schedule() {
            Runnable safe = () -> {
                try {
                    task.run();
                } catch (RuntimeException e) {
                    LoggerFactory.getLogger("scheduler").error("task failed", e);
                }
            };
            if (repeat == null) {
                pool.schedule(safe, delay.toMillis(), TimeUnit.MILLISECONDS);
            } else {
                pool.scheduleAtFixedRate(safe, delay.toMillis(), repeat.toMillis(), TimeUnit.MILLISECONDS);
            }
        }
    }
}
