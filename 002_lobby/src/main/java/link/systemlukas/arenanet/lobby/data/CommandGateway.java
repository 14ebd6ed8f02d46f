/*
 * Each public method turns a menu action into a command string and hands it to send(), which
 * checks it, limits each player's rate, and publishes it off the main thread. An unknown mode or a
 * bad name becomes null and gets INVALID. When a check fails, the answer comes on the calling
 * thread; after a publish, it comes through a main-thread task.
 */
package link.systemlukas.arenanet.lobby.data;

import java.util.UUID;
import java.util.function.Consumer;
import java.util.regex.Pattern;

import link.systemlukas.arenanet.common.RedisBus;
import link.systemlukas.arenanet.lobby.config.Settings;
import link.systemlukas.arenanet.lobby.util.Cooldowns;
import link.systemlukas.arenanet.protocol.GameMode;
import link.systemlukas.arenanet.protocol.Messages;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

/**
 * Asks the proxy to run a queue or party command as the player: a {@code player.command} on the
 * control channel. SENT only means published; the proxy answers the player itself. Results reach
 * the callback on the main thread.
 */
public final class CommandGateway {

    public enum Result {SENT, RATE_LIMITED, UNAVAILABLE, INVALID}

    /**
     * Player names of 1 to 16 ASCII letters, digits or underscores; anything else is rejected
     * before sending.
     */
    private static final Pattern NAME = Pattern.compile("[A-Za-z0-9_]{1,16}");

    private final Plugin plugin;
    private final Settings settings;
    private final RedisBus bus;
    /**
     * One click cooldown per player, shared by all commands.
     */
    private final Cooldowns cooldowns = new Cooldowns(System::currentTimeMillis);

    public CommandGateway(Plugin plugin, Settings settings, RedisBus bus) {
        this.plugin = plugin;
        this.settings = settings;
        this.bus = bus;
    }

    public void queueJoin(UUID player, String modeId, Consumer<Result> done) {
        // The command carries the id of the mode that GameMode.find resolved, not the raw input.
        send(player, GameMode.find(modeId).map(m -> "queue join " + m.id()).orElse(null), done);
    }

    public void queueLeave(UUID player, Consumer<Result> done) {
        send(player, "queue leave", done);
    }

    public void partyInvite(UUID player, String name, Consumer<Result> done) {
        send(player, named("party invite ", name), done);
    }

    public void partyKick(UUID player, String name, Consumer<Result> done) {
        send(player, named("party kick ", name), done);
    }

    public void partyPromote(UUID player, String name, Consumer<Result> done) {
        send(player, named("party promote ", name), done);
    }

    public void partyLeave(UUID player, Consumer<Result> done) {
        send(player, "party leave", done);
    }

    public void partyDisband(UUID player, Consumer<Result> done) {
        send(player, "party disband", done);
    }

    private static String named(String command, String name) {
        return name != null && NAME.matcher(name).matches() ? command + name : null;
    }

    private void send(UUID player, String command, Consumer<Result> done) {
        // INVALID is checked first, so a bad command does not use up the cooldown; the cooldown
        // length is read from config on each call, so a reload applies at once.
        if (command == null) {
            done.accept(Result.INVALID);
        } else if (!cooldowns.tryUse(player, settings.config().queue().clickCooldownMs())) {
            done.accept(Result.RATE_LIMITED);
        } else if (!bus.connected()) {
            done.accept(Result.UNAVAILABLE);
        } else {
            // publish goes to Redis, so it runs in an async task; its boolean picks SENT or
            // UNAVAILABLE, which is reported back on the main thread.
            Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
                boolean sent = bus.publish(new Messages.PlayerCommand(player, command));
                Bukkit.getScheduler().runTask(plugin, () -> done.accept(sent ? Result.SENT : Result.UNAVAILABLE));
            });
        }
    }
}
