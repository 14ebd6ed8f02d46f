package link.systemlukas.arenanet.protocol;

/** Common interface of every typed payload. */
public interface Message {

    /** The wire type, e.g. {@code match.started}. Must equal the Codec registry key. */
    String type();

    /** The logical channel this message is published on. */
    Channel channel();
}
