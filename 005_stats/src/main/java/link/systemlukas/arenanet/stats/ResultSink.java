package link.systemlukas.arenanet.stats;

import java.time.LocalDate;

import link.systemlukas.arenanet.protocol.Messages;

/**
 * Publishes a recorded match to the rest of the network.
 */
public interface ResultSink {

    /**
     * Announces one committed match with the {@code day} it ended.
     */
    void recorded(Messages.MatchRecorded message, LocalDate day);
}
