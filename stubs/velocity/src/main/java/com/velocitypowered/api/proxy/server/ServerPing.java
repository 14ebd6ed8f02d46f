// Stand-in for Velocity's ServerPing: the server-list answer.
package com.velocitypowered.api.proxy.server;

import java.util.List;
import java.util.UUID;

import net.kyori.adventure.text.Component;

public record ServerPing(Version version, Component description, int online, int max, List<SamplePlayer> sample) {

    public Version getVersion() {
        return version;
    }

    public Builder asBuilder() {
        return new Builder(this);
    }

    public record Version(int protocol, String name) {
        public int getProtocol() {
            return protocol;
        }
    }

    public record SamplePlayer(String name, UUID id) {
    }

    public static final class Builder {
        private Version version;
        private Component description;
        private int online;
        private int max;
        private List<SamplePlayer> sample;

        private Builder(ServerPing from) {
            version = from.version;
            description = from.description;
            online = from.online;
            max = from.max;
            sample = from.sample;
        }

        public Builder version(Version version) {
            this.version = version;
            return this;
        }

        public Builder description(Component description) {
            this.description = description;
            return this;
        }

        public Builder onlinePlayers(int online) {
            this.online = online;
            return this;
        }

        public Builder maximumPlayers(int max) {
            this.max = max;
            return this;
        }

        public Builder samplePlayers(SamplePlayer... players) {
            // Replaces the sample, where Velocity's builder adds the players to those already
            // listed.
            this.sample = List.of(players);
            return this;
        }

        public ServerPing build() {
            return new ServerPing(version, description, online, max, sample);
        }
    }
}
