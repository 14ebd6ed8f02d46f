package link.systemlukas.arenanet.protocol;

/** Cross-cutting protocol constants. */
public final class Protocol {

    /** Protocol version carried in every {@link Envelope#v()}. Frames with a
     *  different version are reported as unsupported. */
    public static final int VERSION = 1;

    /** Namespace prefix of every Redis channel and key. */
    public static final String NAMESPACE = "an";

    /** Server heartbeat entries expire after this many seconds without a write. */
    public static final int SERVER_TTL_SECONDS = 6;

    /** Heartbeat publish interval in seconds. */
    public static final int HEARTBEAT_SECONDS = 2;

    /**
     * Holds constants only. A 6 s TTL spans three 2 s heartbeats, so a server's key survives two
     * missed publishes.
     */
    private Protocol() {
    }
}
