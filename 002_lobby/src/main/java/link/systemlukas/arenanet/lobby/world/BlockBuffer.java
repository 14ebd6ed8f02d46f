/*
 * Keeps blueprint blocks in a hash map under one packed long per position, so a later write
 * replaces an earlier one, and widens a bounding box on each write; the unpack helpers recover
 * coordinates from the map's keys.
 */
package link.systemlukas.arenanet.lobby.world;

import java.util.HashMap;
import java.util.Map;

/** In-memory lobby sink: last block wins, the occupied bounds are tracked. */
public final class BlockBuffer implements LobbyBlueprint.Sink {

  private final Map<Long, String> blocks = new HashMap<>();
  private int minX = Integer.MAX_VALUE;
  private int minY = Integer.MAX_VALUE;
  private int minZ = Integer.MAX_VALUE;
  private int maxX = Integer.MIN_VALUE;
  private int maxY = Integer.MIN_VALUE;
  private int maxZ = Integer.MIN_VALUE;

  /** Packs x:26 bits, z:26 bits, y:12 bits into one long. */
  private static long pack(int x, int y, int z) {
    // Offsets move x and z from -33,554,432..33,554,431 and y from -2048..2047 into unsigned
    // fields, so y 64 becomes 2112 in the low 12 bits; the masks cut off values outside these
    // ranges.
    return ((((long) (x + 33_554_432)) & 0x3FFFFFFL) << 38)
        | ((((long) (z + 33_554_432)) & 0x3FFFFFFL) << 12)
        | (((long) (y + 2048)) & 0xFFFL);
  }

  public static int unpackX(long key) {
    // The mask drops the sign bits that the arithmetic shift copies down when the top bit of the x
    // field is set.
    return (int) ((key >> 38) & 0x3FFFFFFL) - 33_554_432;
  }

  public static int unpackZ(long key) {
    return (int) ((key >> 12) & 0x3FFFFFFL) - 33_554_432;
  }

  public static int unpackY(long key) {
    return (int) (key & 0xFFFL) - 2048;
  }

  @Override
  public void set(int x, int y, int z, String block) {
    blocks.put(pack(x, y, z), block);
    minX = Math.min(minX, x);
    minY = Math.min(minY, y);
    minZ = Math.min(minZ, z);
    maxX = Math.max(maxX, x);
    maxY = Math.max(maxY, y);
    maxZ = Math.max(maxZ, z);
  }

  public String get(int x, int y, int z) {
    return blocks.get(pack(x, y, z));
  }

  public boolean isSolidAt(int x, int y, int z) {
    String b = get(x, y, z);
    // Unset positions, air, light, end rods, lanterns and chains all count as not solid.
    return b != null
        && !b.equals("minecraft:air")
        && !b.equals("minecraft:light") && !b.startsWith("minecraft:light[")
        && !b.startsWith("minecraft:end_rod")
        && !b.startsWith("minecraft:lantern")
        && !b.startsWith("minecraft:chain");
  }

  public int size() {
    return blocks.size();
  }

  public Map<Long, String> entries() {
    return blocks;
  }

  public Vec3i min() {
    // With no blocks set, these corners stay at Integer.MAX_VALUE, and max() returns
    // Integer.MIN_VALUE ones.
    return new Vec3i(minX, minY, minZ);
  }

  public Vec3i max() {
    return new Vec3i(maxX, maxY, maxZ);
  }
}
