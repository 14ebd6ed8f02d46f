package link.systemlukas.arenanet.protocol;

import java.util.List;
import java.util.UUID;

/** Typed payloads for every message exchanged on the protocol. */
public final class Messages {

    /**
     * Holder for the payload records only, and it is never instantiated.
     */
    private Messages() {
    }

    // ---------------------------------------------------------------- shared

    /** A reference to a network player as seen by producers/consumers. */
    public record PlayerRef(UUID uuid, String name, int elo) {
    }

    // ------------------------------------------------------ server heartbeat

    /**
     * Periodic per-server snapshot.
     *
     * @param id         unique server id, e.g. {@code arena-3}
     * @param role       {@link ServerRole#LOBBY} or {@link ServerRole#ARENA}
     * @param host       address reachable for player transfers
     * @param port       game port for player transfers
     * @param status     lifecycle state
     * @param mode       current game mode (arenas), otherwise {@code null}
     * @param map        current map (arenas), otherwise {@code null}
     * @param matchId    current match (arenas), otherwise {@code null}
     * @param players    currently connected players
     * @param maxPlayers player cap
     * @param tps        1-minute average TPS
     * @param mspt       average tick time in milliseconds
     * @param memUsedMb  used heap in MB
     * @param memMaxMb   max heap in MB
     * @param startedAt  epoch ms when the server started
     * @param version    plugin version of the producing server
     */
    public record ServerState(
            String id,
            ServerRole role,
            String host,
            int port,
            ArenaStatus status,
            String mode,
            String map,
            String matchId,
            int players,
            int maxPlayers,
            double tps,
            double mspt,
            int memUsedMb,
            int memMaxMb,
            long startedAt,
            String version
    ) implements Message {

        /**
         * The wire type string. Codec.TYPES maps it back to this record, so a peer using a
         * different value reports the frame as UnknownType.
         */
        public static final String TYPE = "server.state";

        @Override
        public String type() {
            return TYPE;
        }

        @Override
        public Channel channel() {
            // Heartbeats travel on the server channel, apart from match traffic.
            return Channel.SERVER;
        }
    }

    // --------------------------------------------------------- match lifecycle

    /** One team of an assigned match and its roster. */
    public record TeamAssign(int team, List<PlayerRef> players) {
    }

    /**
     * Assigns a match to an arena.
     *
     * @param matchId  unique match id
     * @param arenaId  target server id
     * @param mode     game mode
     * @param teamSize players per team
     * @param teams    the rosters
     * @param waitMs   wait time in milliseconds
     */
    public record MatchAssign(
            String matchId,
            String arenaId,
            String mode,
            int teamSize,
            List<TeamAssign> teams,
            long waitMs
    ) implements Message {

        /**
         * Like every TYPE in this class, this value must also appear in Codec.TYPES or the frame
         * decodes as UnknownType.
         */
        public static final String TYPE = "match.assign";

        @Override
        public String type() {
            return TYPE;
        }

        @Override
        public Channel channel() {
            // match.assign, match.cancelled, match.started, match.result and match.recorded all
            // share Channel.MATCH. Subscribers must dispatch on the envelope type, not on the
            // channel.
            return Channel.MATCH;
        }
    }

    /** An assigned match was cancelled. */
    public record MatchCancelled(String matchId, String arenaId, String reason) implements Message {

        public static final String TYPE = "match.cancelled";

        @Override
        public String type() {
            return TYPE;
        }

        @Override
        public Channel channel() {
            return Channel.MATCH;
        }
    }

    /** Arena -&gt; network: the match is live. */
    public record MatchStarted(
            String matchId,
            String arenaId,
            String mode,
            String map,
            long startedAt,
            List<TeamAssign> teams
    ) implements Message {

        /**
         * startedAt is carried in the payload and is separate from the envelope's ts, which marks
         * when the frame was produced.
         */
        public static final String TYPE = "match.started";

        @Override
        public String type() {
            return TYPE;
        }

        @Override
        public Channel channel() {
            return Channel.MATCH;
        }
    }

    /** Per-player stats of a finished match. */
    public record PlayerResult(UUID uuid, String name, int kills, int deaths,
                               int coreDamage, int resources) {
    }

    /** One team of a finished match with its final placement. */
    public record TeamResult(int team, String name, int placement, List<PlayerResult> players) {
    }

    /** Arena -&gt; network: the match is over. */
    public record MatchResult(
            String matchId,
            String arenaId,
            String mode,
            String map,
            long startedAt,
            long endedAt,
            int winnerTeam,
            String reason,
            List<TeamResult> teams
    ) implements Message {

        /**
         * endedAt and startedAt are both epoch values from the producer. The codec does not check
         * that one precedes the other.
         */
        public static final String TYPE = "match.result";

        @Override
        public String type() {
            return TYPE;
        }

        @Override
        public Channel channel() {
            return Channel.MATCH;
        }
    }

    /** Elo outcome for one player. */
    public record EloChange(UUID uuid, String name, int before, int after, int delta) {
    }

    /** A finished match was recorded, with the resulting Elo changes. */
    public record MatchRecorded(
            String matchId,
            String mode,
            int season,
            long endedAt,
            int winnerTeam,
            List<EloChange> changes
    ) implements Message {

        public static final String TYPE = "match.recorded";

        @Override
        public String type() {
            return TYPE;
        }

        @Override
        public Channel channel() {
            return Channel.MATCH;
        }
    }

    // ----------------------------------------------------------------- queues

    /** Current queue state for one mode. */
    public record QueueStats(
            String mode,
            int tickets,
            int players,
            long oldestWaitMs,
            long avgWaitMs
    ) implements Message {

        /**
         * Wait times are in milliseconds. The codec accepts any values, including negative ones.
         */
        public static final String TYPE = "queue.stats";

        @Override
        public String type() {
            return TYPE;
        }

        @Override
        public Channel channel() {
            return Channel.QUEUE;
        }
    }

    // ---------------------------------------------------------------- control

    /** -&gt; network: send a message to a player wherever they are. */
    public record PlayerSend(UUID uuid, String target, String message) implements Message {

        /**
         * player.send, player.command and arena.control share Channel.CONTROL. Each names its
         * target inside the payload, never in the channel name.
         */
        public static final String TYPE = "player.send";

        @Override
        public String type() {
            return TYPE;
        }

        @Override
        public Channel channel() {
            return Channel.CONTROL;
        }
    }

    /** -&gt; network: run a command for a player. */
    public record PlayerCommand(UUID uuid, String command) implements Message {

        public static final String TYPE = "player.command";

        @Override
        public String type() {
            return TYPE;
        }

        @Override
        public Channel channel() {
            return Channel.CONTROL;
        }
    }

    /** -&gt; network: remote control of one arena. */
    public record ArenaControl(String target, String action) implements Message {

        public static final String TYPE = "arena.control";

        @Override
        public String type() {
            return TYPE;
        }

        @Override
        public Channel channel() {
            return Channel.CONTROL;
        }
    }

    // ------------------------------------------------------------------ party

    /** Party state change. */
    public record PartyUpdate(
            String partyId,
            String op,
            UUID leader,
            List<UUID> members
    ) implements Message {

        /**
         * Neither op nor members is checked during decoding. A field missing from the frame
         * arrives as null.
         */
        public static final String TYPE = "party.update";

        @Override
        public String type() {
            return TYPE;
        }

        @Override
        public Channel channel() {
            return Channel.PARTY;
        }
    }

    // ----------------------------------------------------------- system-wide

    /** -&gt; network: flip network-wide maintenance. */
    public record Maintenance(boolean enabled, String reason) implements Message {

        /**
         * Maintenance and RewardClaimed both go out on Channel.SYSTEM, so consumers must separate
         * them by type.
         */
        public static final String TYPE = "system.maintenance";

        @Override
        public String type() {
            return TYPE;
        }

        @Override
        public Channel channel() {
            return Channel.SYSTEM;
        }
    }

    /** Daily reward claimed. */
    public record RewardClaimed(UUID uuid, String name, int day, int streak) implements Message {

        public static final String TYPE = "reward.claimed";

        @Override
        public String type() {
            return TYPE;
        }

        @Override
        public Channel channel() {
            return Channel.SYSTEM;
        }
    }
}
