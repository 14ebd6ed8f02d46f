package link.systemlukas.arenanet.common.match;

import java.util.List;
import java.util.UUID;

/**
 * One matchmaking ticket: a single player or a party.
 *
 * <p>Tickets are the atomic unit of matchmaking -- a party never splits
 * across matches. The rating benchmark is the party's summed ELO spread
 * over its members; the matchmaker compares tickets by
 * {@link #rating()}, the per-player share.
 */
public record Ticket(String id, List<Member> members, long enqueuedAt) {

    public record Member(UUID uuid, int elo) {}

    public Ticket {
        if (id == null || id.isBlank()) {
            throw new IllegalArgumentException("ticket id is required");
        }
        if (members == null || members.isEmpty()) {
            throw new IllegalArgumentException("a ticket needs at least one member");
        }
        // Unmodifiable copy; List.copyOf also rejects null members.
        members = List.copyOf(members);
    }

    public int size() {
        return members.size();
    }

    public long totalElo() {
        long sum = 0;
        for (Member m : members) {
            // Summing into a long keeps large parties from overflowing int.
            sum += m.elo();
        }
        return sum;
    }

    /** The matchmaking benchmark: per-player share of {@link #totalElo()}. */
    public double rating() {
        // Example: a party rated 1200 and 800 has rating 1000; members is never empty, so there is
        // no division by zero.
        return (double) totalElo() / members.size();
    }
}
