package link.systemlukas.arenanet.proxy.queue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import link.systemlukas.arenanet.common.match.Ticket;
import link.systemlukas.arenanet.protocol.GameMode;
import link.systemlukas.arenanet.protocol.Messages;

/**
 * Tickets keyed by id, with a reverse index from player to ticket.
 *
 * <p>A player is on at most one ticket at a time, and {@link #add} enforces that.
 *
 * <p>Not thread-safe.
 */
public final class TicketBook {

    /** A ticket together with the mode it queued for and the party it belongs to, if any. */
    public record Entry(Ticket ticket, GameMode mode, String partyId) {
    }

    /**
     * Insertion order, so tickets(mode) and all() list tickets in the order they were added. A
     * re-queued ticket goes last even though its enqueuedAt is older.
     */
    private final Map<String, Entry> entries = new LinkedHashMap<>();
    private final Map<UUID, String> ticketOfPlayer = new HashMap<>();

    /**
     * Accept a ticket unless it is already present or any of its members is already queued. A whole ticket
     * goes in or nothing does.
     */
    public boolean add(Ticket ticket, GameMode mode, String partyId) {
        // All checks come before any write, so a rejected ticket leaves no partial index entries.
        if (entries.containsKey(ticket.id())) return false;
        for (Ticket.Member m : ticket.members()) {
            if (ticketOfPlayer.containsKey(m.uuid())) return false;
        }
        entries.put(ticket.id(), new Entry(ticket, mode, partyId));
        ticket.members().forEach(m -> ticketOfPlayer.put(m.uuid(), ticket.id()));
        return true;
    }

    public Optional<Entry> byPlayer(UUID player) {
        String id = ticketOfPlayer.get(player);
        return id == null ? Optional.empty() : Optional.ofNullable(entries.get(id));
    }

    public boolean isQueued(UUID player) {
        return ticketOfPlayer.containsKey(player);
    }

    public Optional<Entry> removeByPlayer(UUID player) {
        String id = ticketOfPlayer.get(player);
        return id == null ? Optional.empty() : remove(id);
    }

    public Optional<Entry> remove(String ticketId) {
        Entry e = entries.remove(ticketId);
        // Every member's index entry goes with the ticket, keeping both maps in step.
        if (e != null) e.ticket().members().forEach(m -> ticketOfPlayer.remove(m.uuid()));
        return Optional.ofNullable(e);
    }

    public void removeAll(Collection<Ticket> tickets) {
        // Ids that are not present are ignored.
        tickets.forEach(t -> remove(t.id()));
    }

    /** All tickets queued for {@code mode}. */
    public List<Ticket> tickets(GameMode mode) {
        List<Ticket> out = new ArrayList<>();
        for (Entry e : entries.values()) {
            if (e.mode().equals(mode)) out.add(e.ticket());
        }
        return out;
    }

    public List<Entry> all() {
        // A copy, so callers can change the book while they loop over entries.
        return List.copyOf(entries.values());
    }

    public int players() {
        // This counts players, not tickets.
        return ticketOfPlayer.size();
    }

    public Messages.QueueStats stats(GameMode mode, long now) {
        int tickets = 0, players = 0;
        long oldest = 0, waitSum = 0;
        for (Entry e : entries.values()) {
            if (!e.mode().equals(mode)) continue;
            long wait = Math.max(0, now - e.ticket().enqueuedAt());
            tickets++;
            players += e.ticket().size();
            oldest = Math.max(oldest, wait);
            // Weighted by party size.
            waitSum += wait * e.ticket().size();
        }
        // Members are weighted by party size. A solo ticket waiting 10000 and a party of 3 waiting
        // 2000 give (10000 + 6000) / 4 = 4000.
        return new Messages.QueueStats(mode.id(), tickets, players, oldest, players == 0 ? 0 : waitSum / players);
    }
}
