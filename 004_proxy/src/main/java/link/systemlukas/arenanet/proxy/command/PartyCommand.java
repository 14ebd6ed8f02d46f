/*
 * Parses party subcommands from a player and forwards them to PartyService as UUIDs, the caller's
 * own ID plus, where needed, a target's. Player names are resolved only against players online on
 * this proxy, and an unknown name is reported instead of being forwarded. Tab completion offers
 * the subcommands, then online usernames for the ones that take a player.
 */
package link.systemlukas.arenanet.proxy.command;

import com.velocitypowered.api.command.CommandSource;
import com.velocitypowered.api.command.SimpleCommand;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ProxyServer;

import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Consumer;

import link.systemlukas.arenanet.proxy.party.PartyService;
import link.systemlukas.arenanet.proxy.text.Texts;

/** Party command: {@code invite|accept|decline|leave|kick|disband|list|promote}. */
public final class PartyCommand implements SimpleCommand {

    /**
     * First-argument completion candidates.
     */
    private static final List<String> SUB =
            List.of("invite", "accept", "decline", "leave", "kick", "disband", "list", "promote");

    private final PartyService parties;
    private final ProxyServer proxy;
    private final Texts texts;

    public PartyCommand(PartyService parties, ProxyServer proxy, Texts texts) {
        this.parties = parties;
        this.proxy = proxy;
        this.texts = texts;
    }

    @Override
    public void execute(Invocation inv) {
        CommandSource source = inv.source();
        // Parties are keyed by player UUID, so a console sender only gets the usage text.
        if (!(source instanceof Player player)) {
            source.sendMessage(texts.chat("party.usage"));
            return;
        }
        String[] args = inv.arguments();
        if (args.length == 0) {
            player.sendMessage(texts.chat("party.usage"));
            return;
        }
        UUID me = player.getUniqueId();
        switch (args[0].toLowerCase(Locale.ROOT)) {
            case "invite" -> withTarget(player, args, target -> parties.invite(me, target));
            case "accept" -> {
                // With a name, the inviter must be online here or nothing is called; with no name,
                // PartyService gets null in place of an inviter.
                if (args.length >= 2) withTarget(player, args, from -> parties.accept(me, from));
                else parties.accept(me, null);
            }
            case "decline" -> {
                if (args.length >= 2) withTarget(player, args, from -> parties.decline(me, from));
                else parties.decline(me, null);
            }
            case "leave" -> parties.leave(me);
            case "kick" -> withTarget(player, args, target -> parties.kick(me, target));
            case "disband" -> parties.disband(me);
            case "list" -> parties.list(me);
            case "promote" -> withTarget(player, args, target -> parties.promote(me, target));
            default -> player.sendMessage(texts.chat("party.usage"));
        }
    }

    /** Resolves {@code args[1]} to an online player (players on this proxy) and runs the action. */
    private void withTarget(Player player, String[] args, Consumer<UUID> action) {
        // Covers invite, kick and promote when the name is missing; accept and decline never reach
        // this with one argument.
        if (args.length < 2) {
            player.sendMessage(texts.chat("party.usage"));
            return;
        }
        // A name that matches no player online on this proxy stops here, and the typed name is
        // echoed back in the reply.
        Optional<Player> target = proxy.getPlayer(args[1]);
        if (target.isEmpty()) {
            player.sendMessage(texts.chat("party.player-not-found", "name", args[1]));
            return;
        }
        // The action receives only the resolved UUID, never the typed name.
        action.accept(target.get().getUniqueId());
    }

    @Override
    public List<String> suggest(Invocation inv) {
        String[] args = inv.arguments();
        if (args.length <= 1) {
            return QueueCommand.filter(SUB, args.length == 0 ? "" : args[0]);
        }
        // Only subcommands that act on another player get name completion, drawn from every player
        // on the proxy.
        if (args.length == 2 && List.of("invite", "accept", "decline", "kick", "promote")
                .contains(args[0].toLowerCase(Locale.ROOT))) {
            return QueueCommand.filter(
                    proxy.getAllPlayers().stream().map(Player::getUsername).toList(), args[1]);
        }
        return List.of();
    }

    @Override
    public boolean hasPermission(Invocation inv) {
        // Allowed unless the party node is explicitly set to false.
        return Perms.allowedByDefault(inv.source(), Perms.PARTY);
    }
}
