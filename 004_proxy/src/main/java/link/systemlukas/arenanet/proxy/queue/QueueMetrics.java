/*
 * Registers three counters and a wait histogram on the Metrics registry at construction. Recording
 * methods are package-private, and the totals are read back publicly from the adders.
 */
package link.systemlukas.arenanet.proxy.queue;

import java.util.concurrent.atomic.DoubleAdder;

import link.systemlukas.arenanet.common.Metrics;

/** Match-lifecycle metrics: assignments, cancellations, re-queues and queue wait. */
public final class QueueMetrics {
    private final DoubleAdder assigned;
    private final DoubleAdder cancelled;
    private final DoubleAdder requeued;
    private final Metrics.Histogram wait;

    public QueueMetrics(Metrics metrics) {
        this.assigned = metrics.counter("arenanet_matches_assigned_total",
                "Matches assigned to an arena");
        this.cancelled = metrics.counter("arenanet_matches_cancelled_total",
                "Assignments that failed before the match began");
        this.requeued = metrics.counter("arenanet_tickets_requeued_total",
                "Tickets put back into the queue after a failed assignment");
        // Bucket bounds are in seconds, from 5 up to 300.
        this.wait = metrics.histogram("arenanet_queue_wait_seconds",
                "Time tickets waited before a match was assigned",
                5, 10, 20, 30, 45, 60, 90, 120, 300);
    }

    void assigned() {
        assigned.add(1);
    }

    void cancelled() {
        cancelled.add(1);
    }

    void requeued(int tickets) {
        requeued.add(tickets);
    }

    void waited(long millis) {
        // Converts milliseconds to seconds, so 45500 is recorded as 45.5.
        wait.observe(millis / 1000.0);
    }

    public long assignedTotal() {
        // The cast truncates toward zero, and the adders here only ever receive whole-number
        // increments.
        return (long) assigned.sum();
    }

    public long cancelledTotal() {
        return (long) cancelled.sum();
    }

    public long requeuedTotal() {
        return (long) requeued.sum();
    }
}
