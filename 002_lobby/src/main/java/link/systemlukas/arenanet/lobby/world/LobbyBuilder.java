package link.systemlukas.arenanet.lobby.world;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;

/**
 * Places a built {@link BlockBuffer} into the world over several ticks, with a per-tick time budget
 * so building never freezes the server. Block data is parsed once per distinct state string, and the
 * target chunks are loaded so {@link org.bukkit.block.Block#setBlockData} works.
 */
public final class LobbyBuilder {

    /** Per-tick budget in nanoseconds (25 ms). */
    private static final long BUDGET_NANOS = 25_000_000L;

    private final Plugin plugin;
    private final Logger log;

    public LobbyBuilder(Plugin plugin) {
        this.plugin = plugin;
        this.log = plugin.getLogger();
    }

    /**
     * Alternative ids for block states that some Minecraft versions do not know under their canonical id.
     * They are tried in order after the canonical form.
     */
    private static final Map<String, List<String>> ALIASES = Map.of(
            "minecraft:chain[axis=y]", List.of("minecraft:iron_chain[axis=y]"));

    /** Parses a block state, trying {@link #ALIASES} when the canonical form is unknown; null if nothing parses. */
    static BlockData parse(String state) {
        // The canonical id is tried first, then its aliases in listed order, and the first one
        // that parses wins.
        List<String> candidates = new ArrayList<>();
        candidates.add(state);
        candidates.addAll(ALIASES.getOrDefault(state, List.of()));
        for (String c : candidates) {
            try {
                return Bukkit.createBlockData(c);
            } catch (IllegalArgumentException ignored) {
                // try the next candidate
            }
        }
        // Null only when no candidate parses. place() passes its result straight to setBlockData,
        // so rebuild() rejects such states through invalidBlocks before it calls place.
        return null;
    }

    /** Returns the block states in {@code blocks} that no alias can resolve — empty means the build is supported. */
    public static List<String> invalidBlocks(Iterable<String> blocks) {
        Map<String, Boolean> seen = new HashMap<>();
        List<String> bad = new ArrayList<>();
        for (String b : blocks) {
            // putIfAbsent returns non-null for a repeat, so each distinct state is parsed and
            // reported once, in first-seen order.
            if (seen.putIfAbsent(b, true) != null) continue;
            if (parse(b) == null) bad.add(b);
        }
        return bad;
    }

    /**
     * Builds {@code buffer} into {@code world}. Returns a future completed with the number of blocks
     * placed, or failed if placing a block throws.
     */
    public CompletableFuture<Integer> place(World world, BlockBuffer buffer) {
        CompletableFuture<Integer> done = new CompletableFuture<>();
        // Parse each distinct block-state string once.
        Map<String, BlockData> data = new HashMap<>();

        // Group every block by the chunk it lies in, so each chunk is loaded once.
        Map<Long, List<Long>> byChunk = new HashMap<>();
        for (long key : buffer.entries().keySet()) {
            // The arithmetic shift floors toward negative infinity, so negative x maps correctly:
            // x = -1 gives chunk -1 and x = 17 gives chunk 1.
            int cx = BlockBuffer.unpackX(key) >> 4;
            int cz = BlockBuffer.unpackZ(key) >> 4;
            // The mask stops a negative cz from sign-extending over cx. For example, cx = 1 and cz
            // = -1 pack to 0x00000001_FFFFFFFF.
            long ck = ((long) cx << 32) | (cz & 0xffffffffL);
            byChunk.computeIfAbsent(ck, k -> new ArrayList<>()).add(key);
        }
        List<Map.Entry<Long, List<Long>>> queue = new ArrayList<>(byChunk.entrySet());
        // These are one-element arrays so the timer lambda can update them across ticks.
        final int[] index = {0};
        final int[] placed = {0};

        // The lambda reaches its own task through this array. The first run is one tick later, so
        // task[0] is always set by then.
        final BukkitTask[] task = new BukkitTask[1];
        task[0] = Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            long start = System.nanoTime();
            try {
                // The budget is checked per chunk, not per block. At least one chunk runs each
                // tick, and a started chunk always finishes, so a tick can overrun 25 ms by one
                // chunk's worth of blocks.
                while (index[0] < queue.size() && System.nanoTime() - start < BUDGET_NANOS) {
                    Map.Entry<Long, List<Long>> entry = queue.get(index[0]++);
                    // The int casts undo the packing: the high word gives x, and the low word
                    // gives z with its sign restored.
                    int chunkX = (int) (entry.getKey() >> 32);
                    int chunkZ = (int) entry.getKey().longValue();
                    Chunk chunk = world.getChunkAt(chunkX, chunkZ); // loads + generates if absent
                    for (long key : entry.getValue()) {
                        String state = buffer.entries().get(key);
                        BlockData bd = data.computeIfAbsent(state, LobbyBuilder::parse);
                        // applyPhysics=false: avoids cascades and phantom updates during bulk build.
                        chunk.getBlock(BlockBuffer.unpackX(key) & 15,
                                BlockBuffer.unpackY(key),
                                BlockBuffer.unpackZ(key) & 15).setBlockData(bd, false);
                        placed[0]++;
                    }
                }
                // An empty buffer makes the queue empty, so the first tick completes the future
                // with 0.
                if (index[0] >= queue.size()) {
                    task[0].cancel();
                    log.info("Lobby built: " + placed[0] + " blocks in " + queue.size() + " chunks.");
                    done.complete(placed[0]);
                }
            } catch (RuntimeException e) {
                task[0].cancel();
                done.completeExceptionally(e);
            }
        }, 1L, 1L);

        return done;
    }
}
