package link.systemlukas.arenanet.stats;

import java.util.ArrayList;
import java.util.List;

import link.systemlukas.arenanet.protocol.Messages;

/**
 * Drains the {@link ResultQueue}: processes one result at a time,
 * confirms the storage to Redis, removes the result from the queue and moves
 * on. When the database is temporarily unavailable the result stays queued and
 * is retried with backoff.
 */
public final class ResultWorker implements Runnable, AutoCloseable {
    private static final System.Logger LOG = System.getLogger("arenanet.stats.worker");

    private final ResultQueue queue;
    private final ResultProcessor processor;
    private final ResultSink sink;
    private final StatsMetrics metrics;
    private final Backoff backoff;

    private volatile boolean running = true;

    public ResultWorker(ResultQueue queue, ResultProcessor processor, ResultSink sink, StatsMetrics metrics, Backoff backoff) {
        this.queue = queue;
        this.processor = processor;
        this.sink = sink;
        this.metrics = metrics;
        this.backoff = backoff;
    }

    /**
     * Processes the front result once.
     *
     * @return milliseconds to wait before the next attempt: {@code 0} after a
     *         result has been removed from the queue, a backoff delay after a
     *         retryable database error, {@code 0} without work on an empty queue
     */
    public long step() {
        // peek, not poll: the result stays at the front until one of the outcomes below removes
        // it, so a retryable failure leaves it in place for the next call.
        Messages.MatchResult next = queue.peek();
        if (next == null) {
            return 0;
        }
        try {
            ResultProcessor.Outcome outcome = processor.process(next);
            // The database answered, so the health gauge and the backoff are reset even when the
            // result turns out to be a duplicate or is rejected.
            metrics.dbUp(true);
            backoff.success();
            switch (outcome) {
                case ResultProcessor.Outcome.Recorded r -> {
                    List<Integer> deltas = new ArrayList<>();
                    for (Messages.EloChange c : r.message().changes()) {
                        deltas.add(c.delta());
                    }
                    metrics.recorded(next.endedAt(), deltas);
                    sink.recorded(r.message(), r.day());
                    LOG.log(System.Logger.Level.INFO, "recorded match {0} ({1}, {2} players)",
                            next.matchId(), next.mode(), r.message().changes().size());
                }
                // A duplicate is still removed below; when no stored confirmation is returned,
                // nothing is sent.
                case ResultProcessor.Outcome.Duplicate d -> {
                    metrics.duplicate();
                    d.message().ifPresent(m -> sink.recorded(m, d.day())); // confirm again
                }
                case ResultProcessor.Outcome.Rejected rj -> {
                    metrics.rejected(rj.reason());
                    LOG.log(System.Logger.Level.WARNING, "rejected result {0}: {1}", next.matchId(), rj.reason());
                }
            }
            // Reached only after the sink and metrics calls returned; a RuntimeException from them
            // lands in the last catch, which also removes the result.
            queue.remove(next.matchId());
            return 0;
        } catch (StatsException e) {
            metrics.dbError();
            if (!e.retryable()) {
                // Retrying would never work: the result is dropped without
                // confirmation and the worker carries on.
                metrics.dbUp(true);
                metrics.rejected("db_permanent_error");
                LOG.log(System.Logger.Level.ERROR, "result {0} cannot be stored and is dropped: {1}",
                        next.matchId(), e.getMessage());
                queue.remove(next.matchId());
                return 0;
            }
            // Only retryable errors leave the result queued; it is retried after the returned
            // delay.
            metrics.dbUp(false);
            long wait = backoff.failure();
            LOG.log(System.Logger.Level.WARNING, "database unavailable ({0}); {1} result(s) buffered, retry in {2} ms",
                    e.getMessage(), queue.size(), wait);
            return wait;
        } catch (RuntimeException e) {
            metrics.rejected("internal_error");
            LOG.log(System.Logger.Level.ERROR, "unexpected error, result " + next.matchId() + " dropped", e);
            queue.remove(next.matchId());
            return 0;
        }
    }

    @Override
    public void run() {
        while (running) {
            try {
                // An empty queue is waited on here, because step returns 0 both when the queue is
                // empty and when a result has been handled; looping on step would spin.
                if (queue.peek() == null) {
                    queue.await(1000); // also lets the shutdown flag be seen
                    continue;
                }
                long wait = step();
                if (wait > 0) {
                    Thread.sleep(wait);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    @Override
    public void close() {
        // Only seen after the current step, sleep or wait; ending a backoff sleep early also needs
        // an interrupt.
        running = false;
    }
}
