package link.systemlukas.arenanet.protocol;

import java.time.LocalDate;
import java.util.UUID;

/** All Redis key namespaces, in one place. */
public final class Keys {

    private Keys() {
    }

    /** Heartbeat key of one server. */
    public static String server(String id) {
        // The literal "an" prefix in every key here must equal Protocol.NAMESPACE, because it is
        // not derived from it.
        return "an:server:" + id;
    }

    /** Pattern matching every server key. */
    public static String serverPattern() {
        return "an:server:*";
    }

    /** Queue statistics for one mode. */
    public static String queueStats(String mode) {
        return "an:queue:stats:" + mode;
    }

    /** Pattern matching every queue-stats key. */
    public static String queueStatsPattern() {
        return "an:queue:stats:*";
    }

    /** Matches played by a player on one UTC day. */
    public static String played(UUID player, LocalDate utcDay) {
        // LocalDate prints as yyyy-MM-dd, which gives one key per player per day.
        return "an:played:" + player + ":" + utcDay;
    }

    /** Party state. */
    public static String party(String partyId) {
        return "an:party:" + partyId;
    }

    /** Reverse index player -&gt; partyId. */
    public static String partyOf(UUID player) {
        return "an:party-of:" + player;
    }

    /** Network-wide maintenance flag. */
    public static String maintenance() {
        return "an:maintenance";
    }

    /** Reverse index player -&gt; mode queued for. */
    public static String queueOf(UUID player) {
        return "an:queue-of:" + player;
    }

    /** Parkour personal bests. */
    public static String parkourBest() {
        return "an:parkour:best";
    }
}
