package link.systemlukas.arenanet.proxy.command;

import com.velocitypowered.api.command.CommandSource;
import com.velocitypowered.api.permission.Tristate;

/** Permission nodes and the checks the commands use. */
public final class Perms {

    public static final String QUEUE = "arenanet.queue.use";
    public static final String PARTY = "arenanet.party.use";
    public static final String LOBBY = "arenanet.lobby.use";
    public static final String ADMIN = "arenanet.admin";
    public static final String MAINTENANCE_BYPASS = "arenanet.maintenance.bypass";

    private Perms() {
    }

    /** Usable unless the source is explicitly denied the node. */
    public static boolean allowedByDefault(CommandSource source, String node) {
        // Tristate.UNDEFINED passes, so players can use these commands with no permission setup.
        return source.getPermissionValue(node) != Tristate.FALSE;
    }

    /** Usable only when the source is explicitly granted the node. */
    public static boolean granted(CommandSource source, String node) {
        // Tristate.UNDEFINED fails here, so a node that no rule sets means no access.
        return source.getPermissionValue(node) == Tristate.TRUE;
    }
}
