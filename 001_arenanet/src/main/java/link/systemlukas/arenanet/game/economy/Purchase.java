package link.systemlukas.arenanet.game.economy;

import java.util.Optional;

/**
 * A buy decision: pay-or-reject, plus refunds and the deficit of a failed buy.
 *
 * <h2>No partial purchases</h2>
 * <p><em>pay-or-reject</em> is final: a failed buy changes <em>nothing</em>.
 */
public final class Purchase {

    private Purchase() {}

    /**
     * Attempts to pay {@code price}. Returns the new wallet when affordable,
     * {@link Optional#empty()} when any one resource is short — and then nothing
     * of {@code wallet} has changed.
     */
    public static Optional<Wallet> pay(Wallet wallet, Price price) {
        // Affordability is checked before anything is subtracted, so a short resource leaves no
        // partial payment.
        if (!wallet.canAfford(price)) {
            return Optional.empty();
        }
        return Optional.of(wallet.minus(price));
    }

    /**
     * Adds {@code price} back to the wallet.
     */
    public static Wallet refund(Wallet wallet, Price price) {
        return wallet.plus(price);
    }

    /**
     * For the "you are missing N slag" message: how much of each resource is
     * short, as a price of deficits (components are 0 where the wallet suffices).
     */
    public static Price missing(Wallet wallet, Price price) {
        // Example: price 10 slag, wallet 4 slag gives a deficit of 6 slag, 0 elsewhere.
        return new Price(
                Math.max(0, price.slag() - wallet.slag()),
                Math.max(0, price.cells() - wallet.cells()),
                Math.max(0, price.shards() - wallet.shards()));
    }
}
