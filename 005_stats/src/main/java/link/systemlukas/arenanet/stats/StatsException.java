package link.systemlukas.arenanet.stats;

/**
 * A database failure; {@link #retryable()} tells a passing outage from a permanent error.
 */
public final class StatsException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    private final boolean retryable;

    public StatsException(String message, Throwable cause, boolean retryable) {
        super(message, cause);
        this.retryable = retryable;
    }

    public boolean retryable() {
        return retryable;
    }
}
