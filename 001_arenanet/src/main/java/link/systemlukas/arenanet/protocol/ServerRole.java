package link.systemlukas.arenanet.protocol;

/** The two kinds of servers that take part in the network. */
public enum ServerRole {
    /** A lobby server. */
    LOBBY,
    /** An arena server that runs matches. */
    ARENA
}
