/*
 * Keeps parties, membership and pending invites in memory and applies party commands to them under
 * the object's monitor. Three maps share that state: parties by id, each member's party id, and
 * each invited player's invites in arrival order, newest last. Each public command except partyOf
 * first calls expire, which drops stale invites and may dissolve parties, then checks its
 * preconditions and returns a Result. Membership changes are reported to the listener
 * synchronously, while the lock is still held. A party left with one member and no pending invites
 * is disbanded.
 */
package link.systemlukas.arenanet.proxy.party;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.IntSupplier;
import java.util.function.LongSupplier;

/**
 * In-memory party + invite engine. The listener is notified on every state
 * transition so side effects (notifications, mirroring) can hook in without
 * coupling this engine to them.
 *
 * <p>A null leader on accept picks the newest pending invite.</p>
 *
 * <p>Every command returns a {@link Result} carrying a structured error key.</p>
 */
public final class PartyManager {

    public enum Error {
        SELF, TARGET_IN_PARTY, ALREADY_IN_PARTY, NOT_IN_PARTY, NOT_LEADER,
        PARTY_FULL, ALREADY_INVITED, NO_INVITE, NOT_A_MEMBER, LEADER_CANNOT_BE_KICKED
    }

    /**
     * ok() is true when error is null; a failed Result carries no party.
     */
    public record Result(Error error, Party party) {
        public boolean ok() { return error == null; }
        static Result ok(Party party) { return new Result(null, party); }
        static Result fail(Error e) { return new Result(e, null); }
    }

    /**
     * Immutable view for callers and listeners; the member list is a copy, in join order.
     */
    public record Party(String id, UUID leader, List<UUID> members) {}

    public enum Op { CREATED, JOINED, LEFT, KICKED, DISBANDED, LEADER }

    public record Event(Op op, Party party, UUID player) {}

    /**
     * expiresAt is an absolute clock value; the invite is dropped once the clock reaches it.
     */
    public record Invite(UUID leader, UUID target, String partyId, long expiresAt) {}

    /** Side effects hook; called while the manager's lock is held. */
    public interface Listener {
        void changed(Event event);
        void inviteExpired(Invite invite);
    }

    /**
     * The creator is added as the first member, and members keep join order, so the
     * earliest-joined remaining member takes over when a leader leaves.
     */
    private static final class MutableParty {
        final String id;
        UUID leader;
        final List<UUID> members = new ArrayList<>();

        MutableParty(String id, UUID leader) {
            this.id = id;
            this.leader = leader;
            members.add(leader);
        }

        Party snapshot() { return new Party(id, leader, List.copyOf(members)); }
    }

    /**
     * The suppliers are read on each use, so a change to the clock, the size limit or the invite
     * lifetime applies from the next call.
     */
    private final LongSupplier clock;
    private final IntSupplier maxSize;
    private final LongSupplier inviteTtlMillis;
    private final Listener listener;

    private final Map<String, MutableParty> parties = new LinkedHashMap<>();
    /**
     * Every entry here points at a party in parties and must be removed whenever the player leaves
     * or the party goes.
     */
    private final Map<UUID, String> partyOf = new HashMap<>();
    /**
     * Each list is kept non-empty: any code that empties one also removes the entry.
     */
    private final Map<UUID, List<Invite>> invites = new HashMap<>();

    public PartyManager(LongSupplier clock, IntSupplier maxSize,
                        LongSupplier inviteTtlMillis, Listener listener) {
        this.clock = clock;
        this.maxSize = maxSize;
        this.inviteTtlMillis = inviteTtlMillis;
        this.listener = listener;
    }

    public synchronized Result invite(UUID leader, UUID target) {
        // Expiring first keeps a lapsed invite from causing ALREADY_INVITED.
        expire();
        if (leader.equals(target)) return Result.fail(Error.SELF);
        if (partyOf.containsKey(target)) return Result.fail(Error.TARGET_IN_PARTY);

        MutableParty party = party(leader);
        // A member who is not leader may not invite; a player in no party becomes the leader of a
        // new one below.
        if (party != null && !party.leader.equals(leader)) return Result.fail(Error.NOT_LEADER);
        // Only current members count toward the limit, not pending invites, so accept checks the
        // size again.
        if (party != null && party.members.size() >= maxSize.getAsInt()) {
            return Result.fail(Error.PARTY_FULL);
        }
        if (invitesOf(target).stream().anyMatch(i -> i.leader().equals(leader))) {
            return Result.fail(Error.ALREADY_INVITED);
        }

        // The party exists from the first invite with only the leader in it, and CREATED fires
        // before the invite is stored.
        if (party == null) {
            party = new MutableParty(UUID.randomUUID().toString(), leader);
            parties.put(party.id, party);
            partyOf.put(leader, party.id);
            listener.changed(new Event(Op.CREATED, party.snapshot(), leader));
        }
        invites.computeIfAbsent(target, k -> new ArrayList<>())
                .add(new Invite(leader, target, party.id, clock.getAsLong() + inviteTtlMillis.getAsLong()));
        return Result.ok(party.snapshot());
    }

    /**
     * Accepts a pending invite. A non-null {@code from} accepts only that
     * leader's invite; null picks the newest pending one.
     */
    public synchronized Result accept(UUID target, UUID from) {
        expire();
        if (partyOf.containsKey(target)) return Result.fail(Error.ALREADY_IN_PARTY);

        List<Invite> mine = invitesOf(target);
        Invite chosen = null;
        for (Invite i : mine) {
            if (from != null && !i.leader().equals(from)) continue;
            // Invites whose party has been disbanded meanwhile are skipped, so accept only joins a
            // live party.
            if (!parties.containsKey(i.partyId())) continue;
            chosen = i; // newest-last ordering → newest wins when from is null
        }
        if (chosen == null) return Result.fail(Error.NO_INVITE);

        MutableParty party = parties.get(chosen.partyId());
        // The party may have filled since the invite was sent.
        if (party.members.size() >= maxSize.getAsInt()) return Result.fail(Error.PARTY_FULL);

        // All of the target's invites are dropped, from every leader, without any expiry or
        // decline notice; a leader left alone by that is dissolved after the join.
        List<Invite> dropped = invites.remove(target);
        party.members.add(target);
        partyOf.put(target, party.id);
        listener.changed(new Event(Op.JOINED, party.snapshot(), target));
        // The joined party now has at least two members and stays; another leader whose lone party
        // rested only on this invite is disbanded.
        dropped.forEach(i -> dissolveIfAlone(i.partyId()));
        return Result.ok(party.snapshot());
    }

    /**
     * Declines a pending invite; {@code from} narrows it to one leader.
     *
     * @return the declined invite's leader (to notify), empty if none
     */
    public synchronized Optional<UUID> decline(UUID target, UUID from) {
        expire();
        List<Invite> mine = invitesOf(target);
        Invite chosen = null;
        // Unlike accept, this picks a matching invite even when its party is gone.
        for (Invite i : mine) {
            if (from != null && !i.leader().equals(from)) continue;
            chosen = i;
        }
        if (chosen == null) return Optional.empty();
        mine.remove(chosen);
        if (mine.isEmpty()) invites.remove(target);
        // Declining the only invite of a lone leader disbands that party.
        dissolveIfAlone(chosen.partyId());
        return Optional.of(chosen.leader());
    }

    public synchronized Result leave(UUID player) {
        expire();
        MutableParty party = party(player);
        if (party == null) return Result.fail(Error.NOT_IN_PARTY);
        removeMember(party, player, Op.LEFT);
        // The snapshot is taken after removal; for a dissolved party it still shows the remaining
        // member.
        return Result.ok(party.snapshot());
    }

    public synchronized Result kick(UUID leader, UUID target) {
        expire();
        MutableParty party = party(leader);
        if (party == null) return Result.fail(Error.NOT_IN_PARTY);
        if (!party.leader.equals(leader)) return Result.fail(Error.NOT_LEADER);
        if (leader.equals(target)) return Result.fail(Error.LEADER_CANNOT_BE_KICKED);
        if (!party.members.contains(target)) return Result.fail(Error.NOT_A_MEMBER);
        removeMember(party, target, Op.KICKED);
        return Result.ok(party.snapshot());
    }

    public synchronized Result disband(UUID leader) {
        expire();
        MutableParty party = party(leader);
        if (party == null) return Result.fail(Error.NOT_IN_PARTY);
        if (!party.leader.equals(leader)) return Result.fail(Error.NOT_LEADER);
        // Taken before disbanding so the caller sees who was in the party.
        Party before = party.snapshot();
        disbandInternal(party);
        return Result.ok(before);
    }

    public synchronized Result promote(UUID leader, UUID target) {
        expire();
        MutableParty party = party(leader);
        if (party == null) return Result.fail(Error.NOT_IN_PARTY);
        if (!party.leader.equals(leader)) return Result.fail(Error.NOT_LEADER);
        if (leader.equals(target)) return Result.fail(Error.SELF);
        if (!party.members.contains(target)) return Result.fail(Error.NOT_A_MEMBER);
        // The former leader stays a member; only the leader field changes.
        party.leader = target;
        listener.changed(new Event(Op.LEADER, party.snapshot(), target));
        return Result.ok(party.snapshot());
    }

    /**
     * Skips expire, so a lone leader whose last invite has lapsed is still reported until an
     * expiring call dissolves the party.
     */
    public synchronized Optional<Party> partyOf(UUID player) {
        MutableParty p = party(player);
        return p == null ? Optional.empty() : Optional.of(p.snapshot());
    }

    public synchronized List<Invite> invitesFor(UUID target) {
        expire();
        return List.copyOf(invitesOf(target));
    }

    /**
     * Quit handling: remove from a party (transferring leadership or
     * disbanding the empty shell) and drop their invites and outgoing ones.
     * Empty-shell disband passes the remaining member in {@link Op#DISBANDED}
     * (the player itself when the last member quits).
     */
    public synchronized void onQuit(UUID player) {
        MutableParty party = party(player);
        // Quit does not call expire; leaving may promote a new leader or disband the party.
        if (party != null) removeMember(party, player, Op.LEFT);
        List<Invite> dropped = invites.remove(player);
        // Invites this player sent are removed from every target with no notice, and lists left
        // empty are pruned.
        invites.values().forEach(list -> list.removeIf(i -> i.leader().equals(player)));
        invites.values().removeIf(List::isEmpty);
        // Parties that had invited the quitting player are dissolved if that leaves their leader
        // alone with no invites.
        if (dropped != null) dropped.forEach(i -> dissolveIfAlone(i.partyId()));
    }

    /** Drops expired invites and reports each; cheap to call frequently. */
    public synchronized void expire() {
        long now = clock.getAsLong();
        List<Invite> gone = new ArrayList<>();
        for (List<Invite> list : invites.values()) {
            // Invites are collected before they are removed, so each is reported exactly once.
            for (Invite i : list) if (i.expiresAt() <= now) gone.add(i);
            list.removeIf(i -> i.expiresAt() <= now);
        }
        invites.values().removeIf(List::isEmpty);
        // Every expiry notice goes out before any dissolve, so a leader hears that the invite
        // lapsed before the disband event.
        gone.forEach(listener::inviteExpired);
        gone.forEach(i -> dissolveIfAlone(i.partyId()));
    }

    private MutableParty party(UUID player) {
        String id = partyOf.get(player);
        return id == null ? null : parties.get(id);
    }

    private List<Invite> invitesOf(UUID target) {
        // The default list is not put into the map, so changes to it are lost.
        return invites.getOrDefault(target, new ArrayList<>());
    }

    private void removeMember(MutableParty party, UUID player, Op op) {
        party.members.remove(player);
        partyOf.remove(player);
        // E.g. A (leader) and B, and A leaves: B becomes leader, LEFT carries the snapshot {B}, B
        // is unmapped, then DISBANDED fires with player B. When the last member leaves, the list
        // is empty and DISBANDED carries the leaver.
        if (party.members.size() <= 1) {
            UUID remaining = party.members.isEmpty() ? null : party.members.get(0);
            if (remaining != null && party.leader.equals(player)) party.leader = remaining;
            Party after = party.snapshot();
            listener.changed(new Event(op, after, player));
            if (remaining != null) partyOf.remove(remaining);
            parties.remove(party.id);
            // The party's pending invites are discarded without inviteExpired notices.
            dropInvitesOf(party.id);
            // The departure is reported before the disband.
            listener.changed(new Event(Op.DISBANDED, after, remaining == null ? player : remaining));
            return;
        }
        if (party.leader.equals(player)) {
            // E.g. members A, B, C led by A; A leaves and B leads. The op event fires before
            // LEADER.
            party.leader = party.members.get(0);
            listener.changed(new Event(op, party.snapshot(), player));
            listener.changed(new Event(Op.LEADER, party.snapshot(), party.leader));
        } else {
            listener.changed(new Event(op, party.snapshot(), player));
        }
    }

    private void disbandInternal(MutableParty party) {
        Party before = party.snapshot();
        for (UUID m : party.members) partyOf.remove(m);
        parties.remove(party.id);
        dropInvitesOf(party.id);
        // The event carries the pre-disband snapshot, with the leader as its player.
        listener.changed(new Event(Op.DISBANDED, before, party.leader));
    }

    /** A one-member party whose last pending invite is gone is dissolved. */
    private void dissolveIfAlone(String partyId) {
        MutableParty party = parties.get(partyId);
        if (party != null && party.members.size() == 1
                && invites.values().stream().flatMap(List::stream).noneMatch(i -> i.partyId().equals(partyId))) {
            disbandInternal(party);
        }
    }

    private void dropInvitesOf(String partyId) {
        invites.values().forEach(list -> list.removeIf(i -> i.partyId().equals(partyId)));
        invites.values().removeIf(List::isEmpty);
    }
}
