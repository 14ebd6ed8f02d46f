package link.systemlukas.arenanet.game.mapgen;

import java.util.Random;

import link.systemlukas.arenanet.game.map.Pos;
import link.systemlukas.arenanet.game.match.TeamStyle;
import link.systemlukas.arenanet.game.model.TeamColor;

import org.bukkit.Material;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.Lightable;
import org.bukkit.block.data.Rotatable;
import org.bukkit.block.data.type.Candle;

/**
 * Shared construction vocabulary for every arena piece.
 *
 * <p>Pieces can be built in a local frame: a piece declares where it faces with a
 * {@link Frame}, and {@code x(u, v)} / {@code z(u, v)} map its local coordinates back to
 * world space.
 */
public final class IslandPainter {

    /** The shared walking plane: island tops and every path sit at this height. */
    public static final int BASE_Y = 64;

    private final Painter p;
    private final MapStyle style;
    /**
     * Shared by island, fragment and columnBlock. Each call advances it, so output depends on call
     * order.
     */
    private final Random rnd;

    public IslandPainter(Painter painter, MapStyle style, long seed) {
        this.p = painter;
        this.style = style;
        this.rnd = new Random(seed);
    }

    /**
     * A local coordinate frame: {@code u} runs along the facing direction, {@code v}
     * across it.
     */
    public record Frame(int cx, int cz, int ux, int uz) {

        /**
         * v is u turned a quarter. Frame(0, -58, 0, 1) gives x = -v and z = -58 + u, so u points
         * south from the north island.
         */
        public int x(int u, int v) { return cx + u * ux + v * -uz; }

        public int z(int u, int v) { return cz + u * uz + v * ux; }

        /** Yaw (degrees) for an entity looking along +u. */
        public float yawForward() {
            // Uses the Minecraft yaw convention: (ux, uz) = (1, 0) gives -90, facing +x, and (0,
            // 1) gives 0, facing +z.
            return (float) Math.toDegrees(Math.atan2(-ux, uz));
        }
    }

    /** An irregular floating island centred on (cx, cz) tapering under its top. */
    public void island(int cx, int cz, double radius, int depth, long shapeSeed) {
        // The outline uses its own generator, so shapeSeed alone fixes the island's shape. Column
        // depths still draw from the shared one.
        Random shape = new Random(shapeSeed);
        double ph1 = shape.nextDouble() * Math.PI * 2;
        double ph2 = shape.nextDouble() * Math.PI * 2;
        // The two sine terms push the edge up to 2.1 past radius, and 3 covers that. For example,
        // radius 13 scans -16..16.
        int ir = (int) Math.ceil(radius + 3);
        for (int dx = -ir; dx <= ir; dx++) {
            for (int dz = -ir; dz <= ir; dz++) {
                double dist = Math.sqrt(dx * dx + dz * dz);
                double theta = Math.atan2(dz, dx);
                double edge = radius + 1.3 * Math.sin(3 * theta + ph1) + 0.8 * Math.sin(5 * theta + ph2);
                if (dist > edge) {
                    continue;
                }
                int x = cx + dx;
                int z = cz + dz;
                // f is 1 at the centre and falls to 0 at the edge, so columns are deepest in the
                // middle.
                double f = Math.pow(Math.max(0.0, 1.0 - dist / edge), 1.1);
                // Adds jitter of -1..1 and never goes below 2. Depth 13 at the centre gives 12 to
                // 14.
                int colDepth = Math.max(2, (int) Math.round(depth * f + rnd.nextInt(3) - 1));
                // d = 0 is the top at BASE_Y. The loop includes colDepth, so a column holds
                // colDepth + 1 blocks.
                for (int d = 0; d <= colDepth; d++) {
                    int y = BASE_Y - d;
                    p.set(x, y, z, columnBlock(d, colDepth, dist, edge, x, z));
                }
            }
        }
    }

    private Material columnBlock(int d, int colDepth, double dist, double edge, int x, int z) {
        if (d == 0) {
            // Rim at the edge, otherwise a checkerboard of the two top blocks.
            return dist >= edge - 1.3 ? style.rim()
                    : ((x + z) % 2 == 0 ? style.top() : style.top2());
        }
        if (d == 1) {
            return style.body();
        }
        // Veins appear only below d = 2, with a 7% chance per block.
        if (d > 2 && rnd.nextInt(100) < 7) {
            return style.vein();
        }
        // The lowest 45% is deep. With colDepth 10, d 6 to 10 are deep.
        return d > colDepth * 0.55 ? style.deep() : style.body();
    }

    /** A small floating rock fragment with a light on top — the sky dressing. */
    public void fragment(int cx, int cy, int cz, double r) {
        for (int dx = (int) -r; dx <= r; dx++) {
            // Spans -1.6r to 0 vertically, so dy 0 is the top. With r = 4 that is dy -6 to 0.
            for (int dy = (int) -(r * 1.6); dy <= 0; dy++) {
                for (int dz = (int) -r; dz <= r; dz++) {
                    // Ellipsoid cut flat at the top and stretched downward.
                    double e = (dx * dx + dz * dz) / (r * r)
                            + (dy * dy) / (r * r * 1.7 * 1.7) * (dy < 0 ? 1 : 3);
                    // The threshold varies by ±0.175, so the surface is ragged.
                    if (e <= 1.0 + (rnd.nextDouble() - 0.5) * 0.35) {
                        Material m = dy == 0 ? style.top()
                                : dy > -2 ? style.body()
                                : rnd.nextInt(100) < 10 ? style.vein() : style.deep();
                        p.set(cx + dx, cy + dy, cz + dz, m);
                    }
                }
            }
        }
        // The light goes on top at cy + 1 whether or not the jitter left a block under it.
        p.set(cx, cy + 1, cz, style.hangLight());
    }

    /**
     * A team's objective core at local (u, 0): a path pad with team terracotta, a beacon
     * topped with team glass, four candles and a team concrete floor ring.
     *
     * @return the core's position.
     */
    public Pos core(Frame f, int u, TeamColor team) {
        int x = f.x(u, 0);
        int z = f.z(u, 0);
        // Base pad: a 5x5 path layer with a 3x3 team terracotta layer on top.
        p.fill(x - 2, BASE_Y + 1, z - 2, x + 2, BASE_Y + 1, z + 2, style.path());
        p.fill(x - 1, BASE_Y + 2, z - 1, x + 1, BASE_Y + 2, z + 1, TeamStyle.terracotta(team));
        for (int sx = -2; sx <= 2; sx += 4) {
            for (int sz = -2; sz <= 2; sz += 4) {
                // Lights sit under the corners of the path pad, and candles stand on those corners
                // outside the 3x3 terracotta.
                p.set(x + sx, BASE_Y, z + sz, style.light());
                candle(x + sx, BASE_Y + 2, z + sz);
            }
        }
        p.set(x, BASE_Y + 3, z, Material.BEACON);
        p.set(x, BASE_Y + 4, z, TeamStyle.glass(team));
        // The pad corners lie about 2.83 out, so the ring from 3.2 to 4.4 clears them.
        p.ring(x, BASE_Y, z, 3.2, 4.4, TeamStyle.concrete(team));
        // Points at the beacon block.
        return Pos.of(x, BASE_Y + 3.0, z);
    }

    private void candle(int x, int y, int z) {
        BlockData data = Material.WHITE_CANDLE.createBlockData();
        // If the data is not a Candle, it is still placed, just without count or lit state.
        if (data instanceof Candle c) {
            c.setCandles(3);
            c.setLit(true);
        }
        p.set(x, y, z, data);
    }

    /** A generator pad: the given pedestal block ringed by slabs. Returns its stand. */
    public Pos generator(int x, int z, Material pedestal) {
        p.fill(x - 1, BASE_Y, z - 1, x + 1, BASE_Y, z + 1, style.pathEdge());
        p.set(x, BASE_Y, z, style.light());
        p.set(x, BASE_Y + 1, z, pedestal);
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                // Keeps only the four edge neighbours. Corners and the centre get no slab.
                if (dx == 0 && dz == 0 || Math.abs(dx) + Math.abs(dz) != 1) {
                    continue;
                }
                p.set(x + dx, BASE_Y + 1, z + dz, Material.POLISHED_BLACKSTONE_BRICK_SLAB);
            }
        }
        return Pos.of(x, BASE_Y + 1.0, z);
    }

    /** A neutral terminal: a lodestone block flanked by two end rods. Returns its stand. */
    public Pos terminal(int x, int z) {
        p.fill(x - 1, BASE_Y, z - 1, x + 1, BASE_Y, z + 1, style.pathEdge());
        p.set(x, BASE_Y + 1, z, Material.LODESTONE);
        p.set(x - 1, BASE_Y + 1, z, Material.END_ROD);
        p.set(x + 1, BASE_Y + 1, z, Material.END_ROD);
        return Pos.of(x, BASE_Y + 1.0, z);
    }

    /**
     * A respawn pad: team terracotta with the style's light block in the middle. Returns the
     * spawn position aimed along {@code yaw}.
     */
    public Pos spawn(int x, int z, TeamColor team, float yaw) {
        p.fill(x - 1, BASE_Y, z - 1, x + 1, BASE_Y, z + 1, TeamStyle.terracotta(team));
        p.set(x, BASE_Y, z, style.light());
        // The 0.5 offset centres the spawn in the block. Pitch is level.
        return new Pos(x + 0.5, BASE_Y + 1.0, z + 0.5, yaw, 0.0f);
    }

    /** A tall neutral lamp: a pillar topped with the hanging light, a plain lantern in place of a soul lantern. */
    public void lampPost(int x, int z, int height) {
        p.column(x, BASE_Y + 1, BASE_Y + height, z, style.pillar());
        // A soul lantern is swapped for a plain lantern. Any other hanging light is used as is.
        p.set(x, BASE_Y + height + 1, z, style.hangLight() == Material.SOUL_LANTERN
                ? Material.LANTERN : style.hangLight());
    }

    /** A short team-coloured watchtower. */
    public void tower(int x, int z, TeamColor team) {
        for (int dx = 0; dx < 2; dx++) {
            for (int dz = 0; dz < 2; dz++) {
                p.column(x + dx, BASE_Y + 1, BASE_Y + 5, z + dz, TeamStyle.terracotta(team));
                p.set(x + dx, BASE_Y + 6, z + dz, style.light());
            }
        }
        // The rod sits on the (x, z) corner of the 2x2, not its middle.
        p.set(x, BASE_Y + 7, z, Material.LIGHTNING_ROD);
    }

    /** A standing banner on a short pillar, wearing the team colour and facing {@code facing}. */
    public void banner(int x, int z, TeamColor team, BlockFace facing) {
        p.column(x, BASE_Y + 1, BASE_Y + 2, z, style.pillar());
        BlockData data = TeamStyle.banner(team).createBlockData();
        if (data instanceof Rotatable rot) {
            rot.setRotation(facing);
        }
        p.set(x, BASE_Y + 3, z, data);
    }

    /** Scatter the style's vegetation over the island top within {@code radius}. */
    public void greenery(int cx, int cz, double radius, long seed) {
        // AIR turns vegetation off for the style.
        if (style.greenery() == Material.AIR) {
            return;
        }
        Random r = new Random(seed);
        int ir = (int) radius;
        for (int dx = -ir; dx <= ir; dx++) {
            for (int dz = -ir; dz <= ir; dz++) {
                if (dx * dx + dz * dz > radius * radius) {
                    continue;
                }
                Material top = p.get(cx + dx, BASE_Y, cz + dz);
                if (top != style.top() && top != style.top2()) {
                    continue;
                }
                // One roll decides everything: 0–2 adds azalea, 3–7 adds carpet, 8–13 leaves the
                // ground bare, and 14 or more skips the block.
                int roll = r.nextInt(100);
                if (roll >= 14) {
                    continue;
                }
                p.set(cx + dx, BASE_Y, cz + dz, style.greenery());
                if (roll < 3) {
                    p.set(cx + dx, BASE_Y + 1, cz + dz, Material.FLOWERING_AZALEA);
                } else if (roll < 8) {
                    p.set(cx + dx, BASE_Y + 1, cz + dz, Material.MOSS_CARPET);
                }
            }
        }
    }

    /**
     * A bridge along one axis: a five-wide deck with rails on the sides, lantern posts
     * every few blocks and lights hanging on chains under the deck.
     *
     * @param alongX true to run along x at a fixed {@code z}; false for a fixed {@code x}
     * @param a      team painted on the half nearer {@code from} (null = neutral)
     * @param b      team painted on the other half (null = {@code a})
     */
    public void bridge(boolean alongX, int fixed, int from, int to, TeamColor a, TeamColor b) {
        int lo = Math.min(from, to);
        int hi = Math.max(from, to);
        // Java division truncates toward zero. From -47 to -10 gives mid -28.
        int mid = (lo + hi) / 2;
        // The half nearer {@code from} takes team a, the other half b.
        for (int t = lo; t <= hi; t++) {
            // When from < to, cells below mid take a. Otherwise cells at mid or above do. A null a
            // leaves the deck neutral even if b is set.
            TeamColor lane = a == null ? null : (t < mid) == (from < to) ? a
                    : b != null ? b : a;
            for (int v = -2; v <= 2; v++) {
                int x = alongX ? t : fixed + v;
                int z = alongX ? fixed + v : t;
                // Deck: path in the middle lanes, team terracotta on the centre line, edge blocks at the sides.
                Material floor = Math.abs(v) == 2 ? style.pathEdge()
                        : v == 0 && lane != null ? TeamStyle.terracotta(lane) : style.path();
                p.set(x, BASE_Y, z, floor);
                // Underside: edge block below the centre line, body elsewhere.
                p.set(x, BASE_Y - 1, z, v == 0 ? style.pathEdge() : style.body());
                // Counting from lo keeps the remainder non-negative for negative coordinates. With
                // lo = -47, posts stand at t = -44, -38 and onward.
                if (Math.abs(v) == 2 && (t - lo) % 6 != 3) {
                    p.set(x, BASE_Y + 1, z, style.rail());
                } else if (Math.abs(v) == 2) {
                    // Every sixth rail position is a post carrying a lantern.
                    p.column(x, BASE_Y + 1, BASE_Y + 2, z, style.pillar());
                    p.set(x, BASE_Y + 3, z, style.hangLight() == Material.SOUL_LANTERN
                            ? Material.LANTERN : style.hangLight());
                }
            }
            // Every eighth block a chain hangs a light under the deck.
            if ((t - lo) % 8 == 4) {
                int x = alongX ? t : fixed;
                int z = alongX ? fixed : t;
                // The chain fills three blocks from BASE_Y - 4 to BASE_Y - 2, under the underside
                // at BASE_Y - 1, with the light below it.
                p.column(x, BASE_Y - 4, BASE_Y - 2, z, Material.CHAIN);
                p.set(x, BASE_Y - 5, z, style.hangLight());
            }
        }
    }

    /**
     * Hanging lamps spread around a circle, each on its own chain below the first air
     * block under the island.
     */
    public void hangings(int cx, int cz, double radius, int count, long seed) {
        Random r = new Random(seed);
        for (int i = 0; i < count; i++) {
            // Even spacing plus up to 0.4 radians of jitter.
            double a = Math.PI * 2 * i / count + r.nextDouble() * 0.4;
            int x = cx + (int) Math.round(Math.cos(a) * (radius - 3));
            int z = cz + (int) Math.round(Math.sin(a) * (radius - 3));
            int top;
            // Looks down for the first air, stopping at BASE_Y - 12. If none is found, the chain
            // starts at that depth anyway.
            for (top = BASE_Y - 2; top > BASE_Y - 12 && !p.get(x, top, z).isAir(); top--) {
            }
            // Chains are 3 to 5 blocks long, with the light one block below the last link.
            int len = 3 + r.nextInt(3);
            p.column(x, top - len + 1, top, z, Material.CHAIN);
            p.set(x, top - len, z, style.hangLight());
        }
    }

    /** Places a block, lit if it can be. */
    public void lit(int x, int y, int z, Material m) {
        BlockData d = m.createBlockData();
        if (d instanceof Lightable l) {
            l.setLit(true);
        }
        p.set(x, y, z, d);
    }
}
