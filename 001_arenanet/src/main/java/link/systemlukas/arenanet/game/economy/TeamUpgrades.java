package link.systemlukas.arenanet.game.economy;

import java.util.EnumMap;
import java.util.Map;
import java.util.Optional;

/**
 * A team's upgrade state: the level of each upgrade kind. Prices and values come
 * from the configured tracks.
 *
 * <h2>One menu, one decision</h2>
 * <p>Buying is pay-or-reject: when the team cannot pay, nothing is deducted and
 * the level is not changed; the result names the missing resources.
 */
public final class TeamUpgrades {

    /** The outcome of one buy attempt, for the player-facing message. */
    public sealed interface Result {
        /** Bought: the new wallet and the new tier level. */
        record Bought(Wallet wallet, int level) implements Result {
        }

        /** The track is maxed. */
        record MaxLevel() implements Result {
        }

        /** Rejected, nothing changed; {@code missing} is the exact deficit. */
        record CannotAfford(Price missing) implements Result {
        }
    }

    private final Map<UpgradeKind, UpgradeTrack> tracks;
    private final Map<UpgradeKind, Integer> levels = new EnumMap<>(UpgradeKind.class);

    public TeamUpgrades(Map<UpgradeKind, UpgradeTrack> tracks) {
        // The tracks map is copied, so later changes to the caller's map have no effect.
        this.tracks = Map.copyOf(tracks);
    }

    /** The current level; 0 means not bought. */
    public int level(UpgradeKind kind) {
        // Kinds never bought have no entry here.
        return levels.getOrDefault(kind, 0);
    }

    /** The track for a kind, or empty when none is configured. */
    public Optional<UpgradeTrack> track(UpgradeKind kind) {
        return Optional.ofNullable(tracks.get(kind));
    }

    /** The price of the next tier, or null when maxed/undefined. */
    public Price nextPrice(UpgradeKind kind) {
        UpgradeTrack t = tracks.get(kind);
        return t == null ? null : t.priceOfNext(level(kind));
    }

    /**
     * Attempts to buy the next tier of {@code kind} with {@code wallet}. On success
     * the level is raised by one and the paid wallet is returned.
     */
    public Result buy(UpgradeKind kind, Wallet wallet) {
        Price price = nextPrice(kind);
        // A kind with no configured track is also reported as MaxLevel.
        if (price == null) {
            return new Result.MaxLevel();
        }
        Optional<Wallet> paid = Purchase.pay(wallet, price);
        if (paid.isEmpty()) {
            return new Result.CannotAfford(Purchase.missing(wallet, price));
        }
        // The level rises only after payment succeeded, so a rejected buy leaves it unchanged.
        int next = level(kind) + 1;
        levels.put(kind, next);
        return new Result.Bought(paid.get(), next);
    }

    /**
     * The plating damage reduction at the current level, capped at 0.9; 0.0 when
     * no plating track is configured.
     */
    public double platingReduction() {
        UpgradeTrack t = tracks.get(UpgradeKind.PLATING);
        // Unlike forge and haste, level 0 still reads the track value.
        return t == null ? 0.0 : Math.min(0.9, t.valueAt(level(UpgradeKind.PLATING)));
    }

    /**
     * The forge multiplier at the current level, at least 0.1; 1.0 while unbought.
     */
    public double forgeMultiplier() {
        UpgradeTrack t = tracks.get(UpgradeKind.FORGE);
        int lvl = level(UpgradeKind.FORGE);
        // Level 0 returns the neutral 1.0 without consulting the track.
        return t == null || lvl == 0 ? 1.0 : Math.max(0.1, t.valueAt(lvl));
    }

    /**
     * The haste amplifier at the current level (0 = Haste I); -1 while unbought.
     */
    public int hasteAmplifier() {
        UpgradeTrack t = tracks.get(UpgradeKind.HASTE);
        int lvl = level(UpgradeKind.HASTE);
        // The track value is truncated to an int amplifier, so 1.7 gives 1.
        return t == null || lvl == 0 ? -1 : (int) t.valueAt(lvl);
    }

    /** A bought trap stays armed until consumed. */
    public boolean trapArmed() {
        return level(UpgradeKind.TRAP) > 0;
    }

    /** Disarms the trap by resetting its level. */
    public void consumeTrap() {
        // With the level back at 0, the next trap is priced as tier one again.
        levels.put(UpgradeKind.TRAP, 0);
    }
}
