package link.systemlukas.arenanet.game.hub;

import link.systemlukas.arenanet.protocol.ArenaStatus;

/** What the hub board shows. */
public record HubInfo(ArenaStatus status, String mapName, String modeName,
                      int present, int expected, int seconds) {
}
