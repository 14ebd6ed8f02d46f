/*
 * Turns party commands into PartyManager calls and player messages. Each command method calls the
 * manager and reports errors through fail; success is told directly or through the event
 * callbacks. The manager is built with this service as its listener, so changed and inviteExpired
 * arrive while the manager's lock is held, and both only hand work to the notifier executor. There
 * announce sends the event's messages, and then onChange receives the event. Messages are keys
 * with name/value placeholder pairs, sent through the player gateway.
 */
package link.systemlukas.arenanet.proxy.party;

import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.function.Consumer;
import java.util.function.IntSupplier;
import java.util.function.LongSupplier;
import java.util.function.Predicate;

import link.systemlukas.arenanet.proxy.queue.PlayerGateway;

/**
 * Glue between party command intents and {@link PartyManager}: runs the
 * command, tells each player the right message, fires the cue, and wires
 * the manager's lifecycle callbacks to notifications.
 *
 * Call sites pass message keys with placeholder pairs; the wording lives in
 * the message configuration, not in this class.
 */
public final class PartyService implements PartyManager.Listener {

    private final PartyManager manager;
    private final PlayerGateway players;
    private final Executor notifier;
    private final Consumer<PartyManager.Event> onChange;
    private final Predicate<UUID> isQueued;
    private final IntSupplier maxSize;
    private final LongSupplier inviteTtlMillis;

    public PartyService(LongSupplier clock, IntSupplier maxSize,
                        LongSupplier inviteTtlMillis, PlayerGateway players,
                        Executor notifier, Consumer<PartyManager.Event> onChange,
                        Predicate<UUID> isQueued) {
        this.players = players;
        this.notifier = notifier;
        this.onChange = onChange;
        this.isQueued = isQueued;
        this.maxSize = maxSize;
        this.inviteTtlMillis = inviteTtlMillis;
        // Built last, so every field the listener callbacks use is already assigned when the
        // manager holds this.
        this.manager = new PartyManager(clock, maxSize, inviteTtlMillis, this);
    }

    public PartyManager manager() {
        return manager;
    }

    public Optional<PartyManager.Party> partyOf(UUID player) {
        return manager.partyOf(player);
    }

    public void invite(UUID actor, UUID target) {
        PartyManager.Result r = manager.invite(actor, target);
        if (!r.ok()) {
            fail(actor, r.error(), target);
            return;
        }
        players.cue(actor, PlayerGateway.Cue.CLICK);
        // Seconds are truncated from milliseconds, e.g. 90500 ms shows as "90".
        String seconds = Long.toString(inviteTtlMillis.getAsLong() / 1000);
        players.tell(actor, "party.invite-sent",
                "name", name(target), "seconds", seconds);
        players.tell(target, "party.invite-received",
                "name", name(actor), "seconds", seconds);
        players.cue(target, PlayerGateway.Cue.CLICK);
    }

    public void accept(UUID actor, UUID from) {
        // A queued player cannot join; the check comes before the manager, so no invite is used
        // up.
        if (isQueued.test(actor)) {
            players.tell(actor, "party.error.queued");
            return;
        }
        PartyManager.Result r = manager.accept(actor, from);
        // On failure the name placeholder is the requested leader, or "?" when from is null.
        if (!r.ok()) fail(actor, r.error(), from);
        // Success is announced by the JOINED event callback.
    }

    public void decline(UUID actor, UUID from) {
        Optional<UUID> leader = manager.decline(actor, from);
        if (leader.isEmpty()) {
            players.tell(actor, "party.error.no-invite");
            return;
        }
        // Decline messages are sent on the caller's thread, since the manager fires no event for a
        // decline.
        players.tell(actor, "party.declined-you");
        players.tell(leader.get(), "party.declined-leader", "name", name(actor));
    }

    public void leave(UUID actor) {
        PartyManager.Result r = manager.leave(actor);
        if (!r.ok()) fail(actor, r.error(), null);
    }

    public void kick(UUID actor, UUID target) {
        PartyManager.Result r = manager.kick(actor, target);
        if (!r.ok()) fail(actor, r.error(), target);
    }

    public void disband(UUID actor) {
        PartyManager.Result r = manager.disband(actor);
        if (!r.ok()) fail(actor, r.error(), null);
    }

    public void promote(UUID actor, UUID target) {
        PartyManager.Result r = manager.promote(actor, target);
        if (!r.ok()) fail(actor, r.error(), target);
    }

    /**
     * Works from one snapshot, so the header count and the member lines agree; max is the current
     * limit.
     */
    public void list(UUID actor) {
        Optional<PartyManager.Party> party = manager.partyOf(actor);
        if (party.isEmpty()) {
            players.tell(actor, "party.list-none");
            return;
        }
        PartyManager.Party p = party.get();
        players.tell(actor, "party.list-header",
                "size", Integer.toString(p.members().size()),
                "max", Integer.toString(maxSize.getAsInt()));
        for (UUID m : p.members()) {
            players.tell(actor, m.equals(p.leader())
                    ? "party.list-leader" : "party.list-member",
                    "name", name(m));
        }
    }

    /** Called when a player disconnects. */
    public void playerQuit(UUID player) {
        manager.onQuit(player);
    }

    /** Periodic cleanup so expiry notices fire even on quiet servers. */
    public void housekeeping() {
        // Runs expiry even when no command arrives, so expiry notices and the disbands that follow
        // still fire.
        manager.expire();
    }

    // ---- PartyManager.Listener ---------------------------------------------

    @Override
    public void changed(PartyManager.Event e) {
        // Runs outside the manager's lock; onChange gets the event only after announce has sent
        // its messages.
        notifier.execute(() -> {
            announce(e);
            onChange.accept(e);
        });
    }

    @Override
    public void inviteExpired(PartyManager.Invite i) {
        notifier.execute(() -> {
            players.tell(i.leader(), "party.invite-expired-leader",
                    "name", name(i.target()));
            players.tell(i.target(), "party.invite-expired-target",
                    "name", name(i.leader()));
        });
    }

    // ---- helpers ------------------------------------------------------------

    private void announce(PartyManager.Event e) {
        PartyManager.Party p = e.party();
        List<UUID> members = p.members();
        switch (e.op()) {
            case JOINED -> {
                players.cue(e.player(), PlayerGateway.Cue.SUCCESS);
                players.tell(e.player(), "party.joined-you",
                        "name", name(p.leader()));
                tellOthers(members, e.player(), "party.joined-others",
                        "name", name(e.player()));
            }
            // The snapshot is taken after removal, so members excludes the leaver, who gets a
            // separate message.
            case LEFT -> {
                players.tell(e.player(), "party.left-you");
                tellOthers(members, e.player(), "party.left-others",
                        "name", name(e.player()));
            }
            case KICKED -> {
                players.tell(e.player(), "party.kicked-you");
                players.cue(e.player(), PlayerGateway.Cue.ERROR);
                tellOthers(members, e.player(), "party.kicked-others",
                        "name", name(e.player()));
            }
            // Tells everyone in the snapshot; when the last member quits, the snapshot is empty
            // and nobody gets this message.
            case DISBANDED -> members.forEach(
                    m -> players.tell(m, "party.disbanded"));
            case LEADER -> members.forEach(
                    m -> players.tell(m, "party.leader-now",
                            "name", name(e.player())));
            case CREATED -> { /* silent; the invite message follows */ }
        }
    }

    private void tellOthers(List<UUID> members, UUID except, String key,
                            String... pairs) {
        for (UUID m : members) {
            if (!m.equals(except)) {
                players.tell(m, key, pairs);
            }
        }
    }

    private void fail(UUID actor, PartyManager.Error error, UUID other) {
        // "?" is the name when no other player is involved or the gateway knows no name.
        String name = other == null ? "?" : name(other);
        String key = switch (error) {
            case SELF -> "party.error.self";
            case TARGET_IN_PARTY -> "party.error.target-in-party";
            case ALREADY_IN_PARTY -> "party.error.already-in-party";
            case NOT_IN_PARTY -> "party.error.not-in-party";
            case NOT_LEADER -> "party.error.not-leader";
            case PARTY_FULL -> "party.error.full";
            case ALREADY_INVITED -> "party.error.already-invited";
            case NO_INVITE -> "party.error.no-invite";
            case NOT_A_MEMBER -> "party.error.not-member";
            case LEADER_CANNOT_BE_KICKED -> "party.error.leader-kick";
        };
        // The name pair is always passed, whether or not the message uses it; the error cue
        // follows the message.
        players.tell(actor, key, "name", name);
        players.cue(actor, PlayerGateway.Cue.ERROR);
    }

    private String name(UUID player) {
        return players.nameOf(player).orElse("?");
    }
}
