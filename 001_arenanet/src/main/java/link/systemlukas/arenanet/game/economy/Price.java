package link.systemlukas.arenanet.game.economy;

import java.util.ArrayList;
import java.util.List;

/**
 * A buy price (or refund) across the three resources — slag, cells, shards. No
 * component may be negative.
 */
public record Price(int slag, int cells, int shards) {

    public static final Price FREE = new Price(0, 0, 0);

    /**
     * Zero is allowed, so FREE and partial prices are valid.
     */
    public Price {
        if (slag < 0 || cells < 0 || shards < 0) {
            throw new IllegalArgumentException("a price cannot be negative");
        }
    }

    /** The cost in one resource. */
    public int get(Resource r) {
        return switch (r) {
            case SLAG -> slag;
            case CELLS -> cells;
            case SHARDS -> shards;
        };
    }

    public boolean isFree() {
        return slag == 0 && cells == 0 && shards == 0;
    }

    /**
     * This price scaled to a percentage and rounded down, per resource.
     */
    public Price refund(int percent) {
        if (percent < 0 || percent > 100) {
            throw new IllegalArgumentException("percent must be 0..100");
        }
        // Integer division rounds down per resource: 5 slag at 50 percent refunds 2.
        return new Price(slag * percent / 100, cells * percent / 100, shards * percent / 100);
    }

    /** The resources with a non-zero cost. */
    public List<Resource> parts() {
        // Resources come out in enum order, slag, cells, shards.
        List<Resource> out = new ArrayList<>(3);
        for (Resource r : Resource.values()) {
            if (get(r) > 0) {
                out.add(r);
            }
        }
        return out;
    }
}
