// Stand-in: the stand-in's own region file format: region/r.X.Z.mca holds, gzipped, the count of
// blocks and then x, y, z and the block state text of every non-air block in that 512x512 area.
package link.systemlukas.arenanet.stub.paper;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.bukkit.World;
import org.bukkit.block.data.BlockData;

public final class Regions {
    private Regions() {
    }

    public static void save(World world) throws IOException {
        File dir = new File(world.getWorldFolder(), "region");
        Map<String, List<Long>> byRegion = new HashMap<>();
        for (long k : world.blockMap().keySet()) {
            byRegion.computeIfAbsent("r." + (World.keyX(k) >> 9) + "." + (World.keyZ(k) >> 9) + ".mca",
                    n -> new ArrayList<>()).add(k);
        }
        Files.createDirectories(dir.toPath());
        // Every save deletes the region files of areas that no longer hold any blocks, which a
        // Paper server does not do when saving.
        File[] old = dir.listFiles((d, n) -> n.endsWith(".mca") && !byRegion.containsKey(n));
        if (old != null) for (File f : old) Files.delete(f.toPath());
        for (Map.Entry<String, List<Long>> e : byRegion.entrySet()) {
            try (DataOutputStream out = new DataOutputStream(new GZIPOutputStream(
                    Files.newOutputStream(new File(dir, e.getKey()).toPath())))) {
                out.writeInt(e.getValue().size());
                for (long k : e.getValue()) {
                    out.writeInt(World.keyX(k));
                    out.writeShort(World.keyY(k));
                    out.writeInt(World.keyZ(k));
                    out.writeUTF(world.blockMap().get(k).getAsString());
                }
            }
        }
    }

    public static void load(World world) throws IOException {
        File[] files = new File(world.getWorldFolder(), "region").listFiles((d, n) -> n.endsWith(".mca"));
        if (files == null) return;
        for (File f : files) {
            if (f.length() == 0) continue;
            try (DataInputStream in = new DataInputStream(new GZIPInputStream(Files.newInputStream(f.toPath())))) {
                for (int n = in.readInt(); n > 0; n--) {
                    int x = in.readInt();
                    int y = in.readShort();
                    int z = in.readInt();
                    BlockData d = StateData.parse(in.readUTF());
                    world.blockMap().put(World.key(x, y, z), d);
                }
            }
        }
    }
}
