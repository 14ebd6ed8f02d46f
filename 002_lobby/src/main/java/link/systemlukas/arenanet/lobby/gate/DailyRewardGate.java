package link.systemlukas.arenanet.lobby.gate;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The daily-reward gate: whether a player has played a match today. Lock state is tracked per UTC day, so crossing midnight locks the gate
 * again.
 *
 * <p>{@code UNKNOWN} means no check has landed yet for the current day, and a caller applying the lock decides whether unknown counts as
 * locked. A played match is sticky for the day: a later remote read for the same day never clears it.
 */
public final class DailyRewardGate {

	/** Whether a player can claim today's reward. {@code UNKNOWN} when no check has landed yet. */
	public enum State {

		/** No check known yet for the current UTC day. */
		UNKNOWN,

		/** Checked: no match today, the reward is locked. */
		LOCKED,

		/** At least one match today, the reward is open. */
		UNLOCKED
	}

	private final Clock clock;
	private final Duration lockedRecheck;

	/** One player's freshest check, tagged with the UTC day it was taken on. */
	private record Entry(LocalDate day, boolean played, Instant checkedAt) {}

	private final Map<UUID, Entry> entries = new ConcurrentHashMap<>();

	/** Builds a gate reading time from {@code clock} and re-checking a locked player every {@code lockedRecheck}. */
	public DailyRewardGate(Clock clock, Duration lockedRecheck) {
		this.clock = clock;
		this.lockedRecheck = lockedRecheck;
	}

	/** Today's calendar day (UTC). */
	public LocalDate today() {
		return LocalDate.ofInstant(clock.instant(), ZoneOffset.UTC);
	}

	/** The player's reward lock today; {@code UNKNOWN} when no check has landed for the current UTC day yet. */
	public State state(UUID player) {
		Entry e = entries.get(player);
		// An entry left from an earlier UTC day reads as UNKNOWN rather than LOCKED, so midnight
		// needs no sweep. The old entry stays until it is overwritten or forgotten.
		if (e == null || !e.day().equals(today())) return State.UNKNOWN;
		return e.played() ? State.UNLOCKED : State.LOCKED;
	}

	/**
	 * Whether this player needs (another) check: no entry for today yet, or LOCKED past the re-check interval.
	 * UNLOCKED is sticky for the day.
	 */
	public boolean needsRefresh(UUID player) {
		Entry e = entries.get(player);
		if (e == null || !e.day().equals(today())) return true;
		if (e.played()) return false;
		// Only today's not-played entries get here. A recheck is due once the full interval has
		// passed: with 5 minutes and a check at 10:00:00, this turns true at 10:05:00.
		return Duration.between(e.checkedAt(), clock.instant()).compareTo(lockedRecheck) >= 0;
	}

	/**
	 * Applies a remotely checked state for {@code day}. Only today's states are taken, and an entry already marked
	 * played for that day is kept.
	 */
	public void applyRemote(UUID player, LocalDate day, boolean played) {
		if (!day.equals(today())) return;
		// The old entry is kept only when it is for the same day and already played. A same-day
		// not-played entry is replaced, and its new checkedAt restarts the recheck interval.
		entries.merge(player, new Entry(day, played, clock.instant()),
				(old, fresh) -> old.day().equals(day) && old.played() ? old : fresh);
	}

	/**
	 * Marks the player as having played today for a match that ended at {@code endedAtMillis}; matches ending on another UTC day than today
	 * change nothing. Returns {@code true} when the player was not already unlocked for today.
	 */
	public boolean markPlayed(UUID player, long endedAtMillis) {
		LocalDate endDay = LocalDate.ofInstant(Instant.ofEpochMilli(endedAtMillis), ZoneOffset.UTC);
		if (!endDay.equals(today())) return false;
		// Unconditional overwrite: played is set here and never cleared by this method.
		Entry previous = entries.put(player, new Entry(today(), true, clock.instant()));
		// Also true when the previous entry was played but belongs to an earlier day.
		return previous == null || !previous.played() || !previous.day().equals(today());
	}

	/** Forgets this player. */
	public void forget(UUID player) {
		entries.remove(player);
	}
}
