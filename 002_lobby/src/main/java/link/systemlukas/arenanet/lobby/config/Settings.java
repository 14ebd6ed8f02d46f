/*
 * Hands the current config and message book to the rest of the plugin; volatile fields make the
 * values set by replace visible to later reads on any thread.
 */
package link.systemlukas.arenanet.lobby.config;

public final class Settings {

    private volatile LobbyConfig config;
    private volatile MessageBook messages;

    public Settings(LobbyConfig config, MessageBook messages) {
        this.config = config;
        this.messages = messages;
    }

    public LobbyConfig config() {
        return config;
    }

    public MessageBook messages() {
        return messages;
    }

    public void replace(LobbyConfig newConfig, MessageBook newMessages) {
        this.config = newConfig;
        this.messages = newMessages;
    }
}
