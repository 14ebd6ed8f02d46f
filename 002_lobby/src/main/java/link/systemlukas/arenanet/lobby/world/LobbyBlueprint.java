package link.systemlukas.arenanet.lobby.world;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import link.systemlukas.arenanet.lobby.parkour.ParkourCourse;
import link.systemlukas.arenanet.protocol.GameMode;

/**
 * Pure description of the lobby's geometry (coordinates and materials), rendered through a
 * {@link Sink}.
 *
 * <p>The hub plaza sits at {@code y = 64} with a raised dais around the core, four team gates on
 * the axes (the west one leads to the parkour course), score boards on three diagonals and the
 * spawn pad on the south-west diagonal. Floating islands and a sky ring surround the plaza.
 */
public final class LobbyBlueprint {

  /** Plaza top surface (dais sits at {@code SURFACE_Y + 1}). */
  public static final int SURFACE_Y = 64;

  public static final int PLAZA_RADIUS = 28;
  public static final int GATE_DISTANCE = 19;
  public static final int PAD_DISTANCE = 14;
  public static final int DIAGONAL = 13;
  public static final int CORE_Y = 72;

  private static final int ARCH_BASE_Y = 65;
  private static final int ARCH_SPRING_Y = 70;

    // ---- Model ----
    public enum Side {
        NORTH(0, -1, Palette.Team.EMBER),
        EAST(1, 0, Palette.Team.TIDE),
        SOUTH(0, 1, Palette.Team.MOSS_TEAM),
        WEST(-1, 0, Palette.Team.SUN);

    public final int dx;
    public final int dz;
    public final Palette.Team team;

        Side(int dx, int dz, Palette.Team team) {
            this.dx = dx;
            this.dz = dz;
            this.team = team;
        }
    }

  public record Gate(Side side, GameMode mode, Vec3i pad, Vec3i archCentre) {
    /** {@code null} mode = the parkour gate. */
    public boolean isParkour() {
      return mode == null;
    }
  }

  public record Board(GameMode mode, Vec3i centre, Side facing, Palette.Team team) {
    /** Hologram anchor, just above the board's light. */
    public Vec3i hologramBase() {
      // Must stay in step with paintBoards, which puts the shroomlight at SURFACE_Y + 4.
      return new Vec3i(centre.x(), SURFACE_Y + 5, centre.z());
    }
  }

  public record Platform(Vec3i corner, int size, String material) {
    public double centreX() {
      // Gives a block-edge centre. A size-2 platform at x = 10 gives 11.0, the line between its
      // two blocks.
      return corner.x() + size / 2.0;
    }

    public double centreZ() {
      return corner.z() + size / 2.0;
    }
  }

  public record Island(Vec3i top, int radius) {}

  // ---- State ----
  private final List<Gate> gates = new ArrayList<>();
  private final List<Board> boards = new ArrayList<>();
  private final List<Platform> platforms = new ArrayList<>();
  private final List<Integer> checkpointPlatformIndexes = new ArrayList<>();
  private final List<Island> islands = new ArrayList<>();
  /**
   * Spawn takes the south-west diagonal, the one the boards leave free. The player stands at
   * SURFACE_Y + 1, on top of the pad.
   */
  private final Vec3i spawn = new Vec3i(-DIAGONAL, SURFACE_Y + 1, DIAGONAL); // SW
  private final Vec3i core = new Vec3i(0, CORE_Y, 0);
  private ParkourCourse course;
  private static final int PARKOUR_START_X = -34;

  private LobbyBlueprint() {}

  public static LobbyBlueprint standard() {
    LobbyBlueprint b = new LobbyBlueprint();
    b.layoutGates();
    b.layoutBoards();
    b.layoutParkour();
    // Islands must be laid out after the parkour course, because fitsIsland rejects spots near
    // parkour platforms that already exist.
    b.layoutIslands();
    return b;
  }

  public List<Gate> gates() {
    // Each call returns an unmodifiable copy, so callers cannot change the layout.
    return List.copyOf(gates);
  }

  public List<Board> boards() {
    return List.copyOf(boards);
  }

  public List<Platform> parkourPlatforms() {
    return List.copyOf(platforms);
  }

  public List<Island> islands() {
    return List.copyOf(islands);
  }

  public ParkourCourse parkour() {
    // Set by standard(), the only way to create a blueprint, so this is never null for callers.
    return course;
  }

  public Vec3i core() {
    return core;
  }

  /** Spawn block, one below the spawn position. */
  public Vec3i spawnBlock() {
    return spawn.add(0, -1, 0);
  }

  /** Yaw so a player spawning here looks straight at the plaza's center. */
  public float spawnYaw() {
    // Minecraft yaw 0 faces +Z; looking along (dx, dz) = (-x, -z) gives yaw = atan2(-dx, dz).
    return (float) Math.toDegrees(Math.atan2(spawn.x(), -spawn.z()));
  }

    // ---- Construction ----

    private void layoutGates() {
        // Modes are picked by Side ordinal, so this array must follow the Side declaration order:
        // NORTH gets DUO, EAST SQUAD, SOUTH CLASH and WEST null, which makes the west gate the
        // parkour gate. Reordering Side silently moves the modes and the parkour entrance.
        GameMode[] modes = {GameMode.DUO, GameMode.SQUAD, GameMode.CLASH, null};
        for (Side s : Side.values()) {
            gates.add(new Gate(s, modes[s.ordinal()], new Vec3i(s.dx * PAD_DISTANCE, SURFACE_Y, s.dz * PAD_DISTANCE), new Vec3i(s.dx * GATE_DISTANCE, SURFACE_Y, s.dz * GATE_DISTANCE)));
        }
    }

  private void layoutBoards() {
    // Boards stand on three of the four diagonals; the fourth holds the spawn.
    boards.add(new Board(GameMode.DUO, new Vec3i(DIAGONAL, SURFACE_Y, -DIAGONAL), Side.SOUTH, Palette.Team.EMBER));
    boards.add(new Board(GameMode.SQUAD, new Vec3i(DIAGONAL, SURFACE_Y, DIAGONAL), Side.WEST, Palette.Team.TIDE));
    boards.add(new Board(GameMode.CLASH, new Vec3i(-DIAGONAL, SURFACE_Y, -DIAGONAL), Side.EAST, Palette.Team.MOSS_TEAM));
  }

    /**
     * Heading change in degrees per parkour segment: straight, a gentle curve, then straight again.
     * Each segment is {@link #PARKOUR_STEP} blocks long; every other segment rises one block.
     */
    private static final int[] PARKOUR_TURNS = {0, 0, 0, 0, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 0, 0, 0};

    private static final double PARKOUR_STEP = 3.9;
    public static final String YELLOW_PLATFORM = "minecraft:yellow_concrete";

  private void layoutParkour() {
    // fx starts at the start platform's centre, so it must stay equal to PARKOUR_START_X. A
    // heading of 180 means the first step goes toward -x.
    double fx = PARKOUR_START_X, fz = 0.0;
    double heading = 180.0; // west
    int y = SURFACE_Y;
    // Start and checkpoint platforms are 3x3.
    platforms.add(new Platform(new Vec3i(PARKOUR_START_X - 1, SURFACE_Y, -1), 3, YELLOW_PLATFORM));
        String[] cycle = {"minecraft:smooth_sandstone", "minecraft:polished_blackstone_bricks", "minecraft:cut_sandstone", "minecraft:polished_blackstone"};
    for (int i = 0; i < PARKOUR_TURNS.length; i++) {
      // Turns add degrees and sin grows with them, so the curve bends toward +z. Fourteen 8-degree
      // turns add up to 112 degrees in total.
      heading += PARKOUR_TURNS[i];
      fx += PARKOUR_STEP * Math.cos(Math.toRadians(heading));
      fz += PARKOUR_STEP * Math.sin(Math.toRadians(heading));
      // Rises on odd segments only: 10 of the 21 segments, so the goal sits at SURFACE_Y + 10.
      if (i % 2 == 1) {
        y += 1;
      }
      int index = platforms.size();
      boolean last = i == PARKOUR_TURNS.length - 1;
      // index counts the start platform, so segment i becomes platform i + 1. Checkpoints fall on
      // platforms 6, 12 and 18, and the goal is platform 21.
      boolean checkpoint = !last && index % 6 == 0;
      int size = (last || checkpoint) ? 3 : 2;
      int cx = (int) Math.round(fx);
      int cz = (int) Math.round(fz);
      // A 3x3 platform is centred on the rounded point. A 2x2 platform has its corner there, so it
      // covers cx..cx+1.
      Vec3i corner = size == 3 ? new Vec3i(cx - 1, y, cz - 1) : new Vec3i(cx, y, cz);
            String material = last ? "minecraft:gold_block" : checkpoint ? YELLOW_PLATFORM : cycle[i % cycle.length];
      platforms.add(new Platform(corner, size, material));
      if (checkpoint) checkpointPlatformIndexes.add(index);
    }
    List<Vec3i> checkpoints = new ArrayList<>();
    // Checkpoints are the start platform followed by each checkpoint platform in course order. The
    // goal is passed separately.
    checkpoints.add(platformSurface(0));
    for (int idx : checkpointPlatformIndexes) checkpoints.add(platformSurface(idx));
    course = new ParkourCourse(checkpoints, platformSurface(platforms.size() - 1), 1.9, 3.0);
  }

  private Vec3i platformSurface(int index) {
    Platform p = platforms.get(index);
    int half = p.size() / 2;
    // For size 3, half = 1 gives the centre block. For size 2 it gives the far block of the four,
    // not the centre.
    return new Vec3i(p.corner().x() + half, p.corner().y(), p.corner().z() + half);
  }

  /** Scatter floating islands around the plaza by rejection sampling on a fixed seed. */
  private void layoutIslands() {
    // The fixed seed gives the same islands on every build. Adding, removing or reordering any rnd
    // call below shifts every later island.
    Random rnd = new Random(687690L);
    int attempts = 0;
    // Stops at 14 islands or 4000 tries, whichever comes first. If the spacing rules get too
    // strict, fewer than 14 islands are placed and no error is raised.
    while (islands.size() < 14 && attempts++ < 4000) {
      double angle = rnd.nextDouble() * Math.PI * 2;
      double dist = 48 + rnd.nextDouble() * 38;
      int radius = 3 + rnd.nextInt(5);
      int x = (int) Math.round(Math.cos(angle) * dist);
      int z = (int) Math.round(Math.sin(angle) * dist);
      int y = 38 + rnd.nextInt(54);
      if (fitsIsland(x, y, z, radius)) {
        islands.add(new Island(new Vec3i(x, y, z), radius));
      }
    }
  }

  private boolean fitsIsland(int x, int y, int z, int radius) {
    // keep clear of the parkour platforms
    for (Platform p : platforms) {
      double d = Math.hypot(p.centreX() - x, p.centreZ() - z);
      // An island is rejected within its radius + 14 blocks horizontally of a platform centre, but
      // only if it is also within 30 blocks vertically.
      if (d < radius + 14 && Math.abs(p.corner().y() - y) < 30) return false;
    }
    for (Island o : islands) {
      if (Math.hypot(o.top().x() - x, o.top().z() - z) < o.radius() + radius + 12
          && Math.abs(o.top().y() - y) < 28) {
        return false;
      }
    }
    // and clear of the plaza
    return Math.hypot(x, z) > radius + 36;
  }

  // ---- Painting ----

  /** Render to any block sink ({@code set(x, y, z, single-state block string)}). */
  public void paint(Sink sink) {
    paintPlazaAndUnderside(sink);
    paintSpokesAndPads(sink);
    paintDais(sink);
    paintMonument(sink);
    paintSpawn(sink);
    paintBoards(sink);
    for (Gate g : gates) paintGate(sink, g);
    paintLamps(sink);
    paintParkour(sink);
    paintIslands(sink);
    paintSkyRing(sink);
  }

  private static double radius(int x, int z) {
    return Math.hypot(x, z);
  }

  private static int hash(int x, int z) {
    int h = x * 374761393 + z * 668265263;
    h = (h ^ (h >>> 13)) * 1274126177;
    // The mask clears the sign bit, so callers' "% n" always gives 0..n-1 even though the
    // multiplications overflow. The result depends only on the inputs, so repainting gives
    // identical blocks.
    return (h ^ (h >>> 16)) & 0x7fffffff;
  }

  private void paintPlazaAndUnderside(Sink s) {
    int r = PLAZA_RADIUS;
    for (int x = -r; x <= r; x++) {
      for (int z = -r; z <= r; z++) {
        double d = radius(x, z);
        if (d > r - 0.5) continue;
        s.set(x, SURFACE_Y, z, floorBlock(x, z, d));
        // The underside thickens toward the middle. At d = 0 it is 23 to 25 blocks deep; at the
        // edge (d = 27.5) it is 2 to 4.
        int depth = 2 + (int) Math.floor((r - d) * 0.75) + hash(x, z) % 3;
        for (int dy = 1; dy <= depth; dy++) {
          int y = SURFACE_Y - dy;
          String b;
          if (dy <= 2) {
            b = "minecraft:polished_blackstone_bricks"; // mantle hem
          } else {
            int h = hash(x + dy, z - dy) % 9;
            b = h < 4 ? "minecraft:deepslate" : h < 7 ? "minecraft:tuff" : "minecraft:blackstone";
          }
          s.set(x, y, z, b);
        }
        // a few glow pockets at the bottom of the mantle
        if (d > 19 && d < 23 && hash(x, z) % 17 == 0) {
          // This replaces the deepest layer just painted, so the pocket sits at the very bottom of
          // the mantle.
          s.set(x, SURFACE_Y - depth, z, "minecraft:shroomlight");
        }
        // rim lip, left open on the west where the walkway leaves
        boolean gap = x < 0 && Math.abs(z) <= 2;
        // The lip covers 26.4 < d <= 27.5. The gap is 5 blocks wide (|z| <= 2) so the 3-wide
        // walkway is never blocked.
        if (d > r - 1.6 && !gap) {
          s.set(x, SURFACE_Y + 1, z, "minecraft:polished_blackstone_slab[type=bottom]");
        }
      }
    }
    // West of the rim a 3-wide walkway leads out to the parkour start.
    for (int x = -32; x <= -27; x++) {
      for (int z = -1; z <= 1; z++) {
        s.set(x, SURFACE_Y, z, z == 0 ? "minecraft:yellow_concrete" : "minecraft:polished_blackstone_bricks");
        s.set(x, SURFACE_Y - 1, z, "minecraft:polished_blackstone_bricks");
      }
    }
  }

  private String floorBlock(int x, int z, double d) {
    if (d >= 25.5) return "minecraft:polished_blackstone_bricks"; // dark rim plate
    if (d >= 21 && d < 22) return "minecraft:orange_concrete"; // outer ring
    if (d >= 12 && d < 13.2) return "minecraft:polished_blackstone"; // inner ring
    // checker palette with a subtle texture so the floor isn't flat
    int tile = ((x >> 1) + (z >> 1)) & 1;
    // ">> 1" floors toward negative infinity, so tiles stay 2x2 on both sides of 0 (x = -1 and x =
    // -2 share tile -1).
    if (hash(x >> 1, z >> 1) % 13 == 0) return "minecraft:sandstone";
    return tile == 0 ? "minecraft:smooth_sandstone" : "minecraft:cut_sandstone";
  }

  /** Team-coloured spokes out to each gate, plus a round pad per gate. */
  private void paintSpokesAndPads(Sink s) {
    for (Gate g : gates) {
      Side side = g.side();
      int tx = -side.dz, tz = side.dx; // tangent to the spoke
      // 3-wide strip from the dais outward, team colour down the middle
      for (int v = 7; v <= 25; v++) {
        for (int u = -1; u <= 1; u++) {
          int x = side.dx * v + tx * u;
          int z = side.dz * v + tz * u;
          s.set(x, SURFACE_Y, z, u == 0 ? side.team.concrete : "minecraft:polished_blackstone_bricks");
        }
      }
      // round pad with a team-coloured edge
      Vec3i pad = g.pad();
      for (int x = -3; x <= 3; x++) {
        for (int z = -3; z <= 3; z++) {
          double d = Math.hypot(x, z);
          if (d < 3.2) {
            s.set(pad.x() + x, SURFACE_Y, pad.z() + z, d >= 2.2 ? side.team.concrete : "minecraft:polished_blackstone");
          }
        }
      }
      s.set(pad.x(), SURFACE_Y, pad.z(), "minecraft:orange_concrete"); // centre marker
    }
  }

  private void paintDais(Sink s) {
    // central dais: two raised discs with orange edges
    for (int x = -7; x <= 7; x++) {
      for (int z = -7; z <= 7; z++) {
        double d = radius(x, z);
        if (d <= 7.2) {
          s.set(x, SURFACE_Y + 1, z, d >= 6.2 ? "minecraft:orange_concrete" : "minecraft:polished_blackstone");
        }
        if (d <= 5.2) {
          s.set(x, SURFACE_Y + 2, z, d >= 4.4 ? "minecraft:orange_concrete" : "minecraft:polished_blackstone_bricks");
        }
      }
    }
  }

  private void paintMonument(Sink s) {
    // core: a diamond of glowstone and shroomlight in an orange glass shell, end rods above it
    for (int dx = -3; dx <= 3; dx++) {
      for (int dy = -3; dy <= 3; dy++) {
        for (int dz = -3; dz <= 3; dz++) {
          int dist = Math.abs(dx) + Math.abs(dy) + Math.abs(dz);
          if (dist <= 3) { // shell + core contents
            String b = dist <= 1 ? "minecraft:glowstone" : dist == 2 ? "minecraft:shroomlight" : "minecraft:orange_stained_glass";
            s.set(core.x() + dx, core.y() + dy, core.z() + dz, b);
          }
        }
      }
    }
    for (int y = CORE_Y + 4; y <= CORE_Y + 9; y++) {
      s.set(0, y, 0, "minecraft:end_rod[facing=up]");
    }
    // Four corner pillars with lanterns, braced toward the axes at the top and at the foot.
    int topY = CORE_Y + 6, footY = ARCH_BASE_Y + 2;
    for (int sx = -1; sx <= 1; sx += 2) {
      for (int sz = -1; sz <= 1; sz += 2) {
        int px = sx * 4, pz = sz * 4;
        for (int y = SURFACE_Y + 2; y <= topY; y++) {
          s.set(px, y, pz, "minecraft:polished_blackstone_bricks");
        }
        s.set(px, topY + 1, pz, "minecraft:orange_concrete");
        s.set(px, topY + 2, pz, "minecraft:lantern[hanging=false]");
        for (int a = 1; a <= 3; a++) {
          s.set(px - sx * a, topY, pz, "minecraft:orange_concrete"); // ceiling
          s.set(px, topY, pz - sz * a, "minecraft:orange_concrete");
          s.set(px - sx * a, footY, pz, "minecraft:polished_blackstone_bricks"); // footing
          s.set(px, footY, pz - sz * a, "minecraft:polished_blackstone_bricks");
        }
      }
    }
  }

  private void paintSpawn(Sink s) {
    // spawn pad, ringed in orange
    for (int x = -4; x <= 4; x++) {
      for (int z = -4; z <= 4; z++) {
        double d = Math.hypot(x, z);
        if (d <= 3.6) {
          s.set(spawn.x() + x, SURFACE_Y, spawn.z() + z,
              d > 2.6
                  ? "minecraft:orange_concrete"
                  : d > 1.2 ? "minecraft:polished_blackstone" : "minecraft:polished_blackstone_bricks");
        }
      }
    }
  }

  private void paintBoards(Sink s) {
    for (Board b : boards) {
      Vec3i c = b.centre();
      // 3x3 base with a team-coloured edge, then one centre post
      for (int x = -1; x <= 1; x++) {
        for (int z = -1; z <= 1; z++) {
          boolean edge = Math.abs(x) == 1 || Math.abs(z) == 1;
          s.set(c.x() + x, SURFACE_Y + 1, c.z() + z, edge ? b.team().concrete : "minecraft:polished_blackstone");
        }
      }
      for (int y = SURFACE_Y + 2; y <= SURFACE_Y + 3; y++) {
        s.set(c.x(), y, c.z(), "minecraft:polished_blackstone_wall");
      }
      s.set(c.x(), SURFACE_Y + 4, c.z(), "minecraft:shroomlight"); // light under the hologram
    }
  }

  private void paintGate(Sink s, Gate g) {
    Side side = g.side();
    int tx = -side.dz, tz = side.dx; // tangent
    Vec3i base = g.archCentre();
    boolean open = g.isParkour();
    // arch: two blocks thick, round above the spring line, team-coloured inner band
    for (int u = -6; u <= 6; u++) {
      for (int y = ARCH_BASE_Y; y <= ARCH_BASE_Y + 11; y++) {
        // Below the spring line dy is 0 and d equals |u|, which gives straight jambs at u = 4
        // (team colour) and u = 5 (bricks). Above it the arch rounds: at y = 72, u = 3 gives d =
        // 3.61, which falls in the team band.
        int dy = Math.max(0, y - ARCH_SPRING_Y);
        double d = Math.hypot(u, dy);
        for (int v = 0; v <= 1; v++) {
          int x = base.x() + tx * u + side.dx * v;
          int z = base.z() + tz * u + side.dz * v;
          // Only blocks with |u| <= 3 below the spring stay inside d < 3.5, so the opening is 7
          // blocks wide.
          if (d >= 3.5 && d < 5.6) {
            s.set(x, y, z, d < 4.5 ? side.team.concrete : "minecraft:polished_blackstone_bricks");
          } else if (d >= 5.6 && d < 6.1 && v == 0 && y > ARCH_SPRING_Y + 3) {
            s.set(x, y, z, "minecraft:polished_blackstone_slab[type=bottom]");
          }
        }
        if (d < 3.5) {
          int x = base.x() + tx * u, z = base.z() + tz * u;
          // the parkour gate stays open with only light blocks; the others are filled with team glass
          if (open) {
            if (y == ARCH_BASE_Y + 2 || y == ARCH_SPRING_Y + 1) {
              s.set(x, y, z, "minecraft:light[level=12]");
            }
          } else {
            s.set(x, y, z, side.team.glass);
            // light blocks just behind the glass
            if ((y == ARCH_BASE_Y + 2 || y == ARCH_SPRING_Y + 1) && u % 2 == 0) {
              s.set(x + side.dx, y, z + side.dz, "minecraft:light[level=12]"); // inner side
            }
          }
        }
      }
    }
    // keystone
    int keyY = ARCH_BASE_Y + 10;
    // The keystone and abutments are painted after the arch loop so they replace the band blocks
    // already placed there.
    for (int v = 0; v <= 1; v++) {
      s.set(base.x() + side.dx * v, keyY, base.z() + side.dz * v, "minecraft:orange_concrete");
    }
    // abutments: orange base and a shroomlight on each side
    for (int sign = -1; sign <= 1; sign += 2) {
      for (int v = 0; v <= 1; v++) {
        int x = base.x() + tx * 5 * sign + side.dx * v;
        int z = base.z() + tz * 5 * sign + side.dz * v;
        s.set(x, ARCH_BASE_Y, z, "minecraft:orange_concrete");
        s.set(x, ARCH_BASE_Y + 6, z, "minecraft:shroomlight");
      }
    }
  }

  /** Lamp posts on two offset rings. */
  private void paintLamps(Sink s) {
    // The outer ring has 22.5-degree spacing with a half-step offset, so no lamp lands on an axis
    // spoke or a diagonal. The first lamp rounds to (24, 5), clear of the 3-wide spoke.
    paintLampRing(s, 24.5, 16, 11.25, 3);
    // The inner ring sits at 45-degree spacing offset by 22.5, between the axes and the diagonals,
    // and outside the dais radius of 7.2.
    paintLampRing(s, 10.5, 8, 22.5, 2);
  }

  private void paintLampRing(Sink s, double radius, int count, double offsetDeg, int height) {
    for (int i = 0; i < count; i++) {
      double a = Math.toRadians(offsetDeg + i * 360.0 / count);
      int x = (int) Math.round(Math.cos(a) * radius);
      int z = (int) Math.round(Math.sin(a) * radius);
      for (int h = 1; h <= height; h++) {
        s.set(x, SURFACE_Y + h, z, h == 1 ? "minecraft:polished_blackstone_bricks" : "minecraft:polished_blackstone_wall");
      }
      s.set(x, SURFACE_Y + height + 1, z, "minecraft:lantern[hanging=false]");
    }
  }

  /**
   * The parkour course. Every platform has a brick layer below it; 3x3 platforms get a centre
   * pressure plate and two lantern posts, every third small one a hanging lantern underneath.
   */
  private void paintParkour(Sink s) {
    for (int i = 0; i < platforms.size(); i++) {
      Platform p = platforms.get(i);
      int y = p.corner().y();
      for (int dx = 0; dx < p.size(); dx++) {
        for (int dz = 0; dz < p.size(); dz++) {
          int x = p.corner().x() + dx, z = p.corner().z() + dz;
          s.set(x, y, z, p.material());
                    s.set(x, y - 1, z, "minecraft:polished_blackstone_bricks"); // frame
        }
      }
      boolean big = p.size() == 3;
      if (big) {
        // centre pressure plate
        int cx = p.corner().x() + 1, cz = p.corner().z() + 1;
        // Only the last platform gets the light plate on gold. The start and the checkpoints get
        // the heavy plate on orange.
        s.set(cx, y, cz, i == platforms.size() - 1 ? "minecraft:gold_block" : "minecraft:orange_concrete");
        s.set(cx, y + 1, cz, i == platforms.size() - 1 ? "minecraft:light_weighted_pressure_plate" : "minecraft:heavy_weighted_pressure_plate");
        // two lantern posts at opposite corners
        for (int h = 1; h <= 2; h++) {
                    s.set(p.corner().x(), y + h, p.corner().z(), "minecraft:polished_blackstone_wall");
                    s.set(p.corner().x() + 2, y + h, p.corner().z() + 2, "minecraft:polished_blackstone_wall");
        }
                s.set(p.corner().x(), y + 3, p.corner().z(), "minecraft:lantern[hanging=false]");
                s.set(p.corner().x() + 2, y + 3, p.corner().z() + 2, "minecraft:lantern[hanging=false]");
            } else if (i % 3 == 0) {
                s.set(p.corner().x(), y - 2, p.corner().z(), "minecraft:chain[axis=y]");
                s.set(p.corner().x(), y - 3, p.corner().z(), "minecraft:lantern[hanging=true]");
            }
        }
  }

  /** Rounded rock drops with moss caps and small azalea trees. */
  private void paintIslands(Sink s) {
    int n = 0;
    for (Island is : islands) {
      Vec3i t = is.top();
      int r = is.radius();
      for (int dx = -r - 1; dx <= r + 1; dx++) {
        for (int dz = -r - 1; dz <= r + 1; dz++) {
          // Hash noise adds 0, 0.25 or 0.5 to the distance, which roughens the edge. The loop runs
          // to r + 1, but no block past r is kept.
          double d = Math.hypot(dx, dz) + (hash(t.x() + dx, t.z() + dz) % 3) * .25;
          if (d > r) continue;
          int x = t.x() + dx, z = t.z() + dz;
          s.set(x, t.y(), z, "minecraft:moss_block");
          // The drop is deepest at the centre: 2 + floor(r * 1.3) + 0..1 blocks.
          int depth = 2 + (int) Math.floor((r - d) * 1.3) + hash(x, z) % 2;
          for (int k = 1; k <= depth; k++) {
            int h = hash(x * 3 + k, z * 7 - k) % 8;
            s.set(x, t.y() - k, z,
                        k == 1 ? "minecraft:rooted_dirt" : h < 4 ? "minecraft:tuff" : h < 7 ? "minecraft:deepslate" : "minecraft:shroomlight");
          }
        }
      }
      // a lantern post on top
      s.set(t.x() + r / 2, t.y() + 1, t.z(), "minecraft:polished_blackstone_wall");
      s.set(t.x() + r / 2, t.y() + 2, t.z(), "minecraft:lantern[hanging=false]");
      // a small tree on every other island, if it is big enough
      if (n++ % 2 == 0 && r >= 5) {
        // The tree sits r / 2 west of centre and the lantern r / 2 east. With r >= 5 they are at
        // least 4 blocks apart.
        int tx = t.x() - r / 2;
        for (int h = 1; h <= 4; h++) s.set(tx, t.y() + h, t.z(), "minecraft:stripped_dark_oak_log");
        for (int dx = -2; dx <= 2; dx++) {
          for (int dz = -2; dz <= 2; dz++) {
            for (int dy = 3; dy <= 6; dy++) {
              double d = Math.sqrt(dx * dx + dz * dz + (dy - 4.5) * (dy - 4.5) * 1.6);
              // The trunk column up to dy 4 is skipped so leaves do not replace the log. The 1.6
              // factor flattens the crown vertically around dy 4.5.
              if (d <= 2.4 && !(dx == 0 && dz == 0 && dy <= 4)) {
                s.set(tx + dx, t.y() + dy, t.z() + dz,
                            hash(tx + dx, dy + dz) % 5 == 0 ? "minecraft:flowering_azalea_leaves[persistent=true]" : "minecraft:azalea_leaves[persistent=true]");
              }
            }
          }
        }
      }
    }
  }

  private void paintSkyRing(Sink s) {
    // a thin ring of blackstone high above the plaza, dotted with shroomlights
    int ringR = 88, y = ARCH_BASE_Y + 53;
    // At radius 88 one degree is about 1.5 blocks, which would leave holes in the ring. A half
    // degree is about 0.77 blocks.
    for (int deg = 0; deg < 720; deg++) { // half-degree steps to close any gaps
      double a = Math.toRadians(deg / 2.0);
      int x = (int) Math.round(Math.cos(a) * ringR);
      int z = (int) Math.round(Math.sin(a) * ringR);
            s.set(x, y, z, deg % 12 == 0 ? "minecraft:shroomlight" : "minecraft:blackstone");
        }
    }

    // ---- Types ----

    /** Anything that accepts a single-state block string at a world position. */
    public interface Sink {
        void set(int x, int y, int z, String block);
  }
}
