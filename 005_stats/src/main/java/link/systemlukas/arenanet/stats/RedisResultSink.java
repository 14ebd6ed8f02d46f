package link.systemlukas.arenanet.stats;

import java.time.LocalDate;

import link.systemlukas.arenanet.common.RedisBus;
import link.systemlukas.arenanet.protocol.Keys;
import link.systemlukas.arenanet.protocol.Messages;

/**
 * After a result has committed, marks every player of the match as having
 * played that day, kept 36 hours, and publishes the recorded match on the bus.
 */
public final class RedisResultSink implements ResultSink {

    private static final System.Logger LOG = System.getLogger("arenanet.stats.sink");

    /**
     * How long a played flag is kept; it outlives one day.
     */
    static final long PLAYED_TTL_SECONDS = 36 * 3600;

    private final RedisBus bus;

    public RedisResultSink(RedisBus bus) {
        this.bus = bus;
    }

    @Override
    public void recorded(Messages.MatchRecorded message, LocalDate day) {
        try {
            // All flags go out in one pipeline. sync waits for the replies, so a failure surfaces
            // inside this try.
            bus.withRedis(j -> {
                var pipe = j.pipelined();
                for (Messages.EloChange c : message.changes()) {
                    // There is one key per player and day. 36 × 3600 = 129,600 seconds keeps the
                    // key past the end of that day.
                    pipe.setex(Keys.played(c.uuid(), day), PLAYED_TTL_SECONDS, "1");
                }
                pipe.sync();
                return null;
            });
        } catch (RuntimeException e) {
            // Missing played flags are only logged; the match is still published.
            LOG.log(System.Logger.Level.WARNING,
                    "could not set played keys of {0}: {1}", message.matchId(), e.getMessage());
        }
        // This sits outside the try, so a publish failure reaches the caller.
        bus.publish(message);
    }
}
