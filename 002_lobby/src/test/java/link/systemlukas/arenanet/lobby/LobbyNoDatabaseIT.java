/*
 * Starts the lobby with an empty config.yml, joins one player, runs /top and waits for two things:
 * menu slot 22 and a text display entity in the first world must both say there is no stats
 * database. The server lives in LobbyServer's static fields, so start must come before join and
 * submit, and stop runs once after the class's only test.
 */
package link.systemlukas.arenanet.lobby;

import static link.systemlukas.arenanet.lobby.LobbyServer.await;
import static link.systemlukas.arenanet.lobby.LobbyServer.join;
import static link.systemlukas.arenanet.lobby.LobbyServer.menuItem;
import static link.systemlukas.arenanet.lobby.LobbyServer.server;
import static link.systemlukas.arenanet.lobby.LobbyServer.submit;

import java.nio.file.Path;

import link.systemlukas.arenanet.stub.paper.Text;

import org.bukkit.entity.Player;
import org.bukkit.entity.TextDisplay;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The rankings of a lobby started without ARENANET_DB_PASSWORD (a failsafe run of its own). */
class LobbyNoDatabaseIT {
    @TempDir
    static Path dir;

    @AfterAll
    static void stop() {
        LobbyServer.stop();
    }

    @Test
    void rankingsSayThereIsNoDatabase() throws Exception {
        // The config text is empty, so config.yml carries no settings of its own.
        LobbyServer.start(dir, "");
        Player p = join("LbNoDb");
        submit("as LbNoDb /top");
        // menuItem returns "" until the /top menu is open, so await keeps polling until the
        // command has been handled on a tick.
        await("the no-database card", () -> menuItem(p, 22).contains("This lobby has no stats database."));
        // The hologram text is a Component, so it is flattened with Text.plain before the match,
        // and every entity of the first world is scanned.
        await("the hologram", () -> server.getWorlds().get(0).getEntities().stream().anyMatch(e -> e instanceof TextDisplay t
                && Text.plain(t.text()).contains("No rankings: this lobby has no stats database.")));
    }
}
