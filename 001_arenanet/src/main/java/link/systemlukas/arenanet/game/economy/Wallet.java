package link.systemlukas.arenanet.game.economy;

/**
 * One hero's resource balances.
 *
 * <p>An immutable value — every change returns a new wallet.
 *
 * @param slag   the slag balance
 * @param cells  the cells balance
 * @param shards the shards balance
 */
public record Wallet(int slag, int cells, int shards) {

    /** A wallet holding nothing. */
    public static final Wallet EMPTY = new Wallet(0, 0, 0);

    public Wallet {
        // This is the only check, so minus fails here when a balance would drop below zero. Check
        // canAfford first to avoid the exception.
        if (slag < 0 || cells < 0 || shards < 0) {
            throw new IllegalArgumentException("a wallet cannot hold negative amounts");
        }
    }

    /** The balance of one resource. */
    public int get(Resource r) {
        return switch (r) {
            case SLAG -> slag;
            case CELLS -> cells;
            case SHARDS -> shards;
        };
    }

    /** A new wallet with the price added per resource. */
    public Wallet plus(Price p) {
        return new Wallet(slag + p.slag(), cells + p.cells(), shards + p.shards());
    }

    /** A new wallet with the price subtracted; throws if any balance would go negative. */
    public Wallet minus(Price p) {
        // For example, a wallet with 5 slag minus a price of 8 slag gives -3, which the
        // constructor rejects.
        return new Wallet(slag - p.slag(), cells - p.cells(), shards - p.shards());
    }

    /** True when every component of the price is covered. */
    public boolean canAfford(Price p) {
        // Each resource is compared on its own, so a surplus in one never covers a shortfall in
        // another.
        return slag >= p.slag() && cells >= p.cells() && shards >= p.shards();
    }
}
