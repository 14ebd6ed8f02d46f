// Stand-in: block states as a material plus a sorted property map, written and read as text.
package link.systemlukas.arenanet.stub.paper;

import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.bukkit.Color;
import org.bukkit.Material;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.Lightable;
import org.bukkit.block.data.Rotatable;
import org.bukkit.block.data.type.Candle;

public class StateData implements BlockData {
    /** Map colours by the words of a material name; the first word found wins. */
    private static final Object[][] PALETTE = {
        {"LIGHT_BLUE", 0x6699D8}, {"ORANGE", 0xD87F33}, {"LIME", 0x7FCC19}, {"YELLOW", 0xE5E533},
        {"WHITE", 0xFFFFFF}, {"GRAY", 0x4C4C4C}, {"RED", 0x993333}, {"GILDED", 0x5A4A2A}, {"BLACKSTONE", 0x2B2730},
        {"DEEPSLATE", 0x646464}, {"COPPER", 0xC06A45}, {"QUARTZ", 0xFFFCF5}, {"CALCITE", 0xD1C8C4},
        {"MOSS", 0x667F33}, {"AZALEA", 0x667F33}, {"GOLD", 0xFAEE4D}, {"MAGMA", 0x8A2F12}, {"TUFF", 0x5E5E54},
        {"OBSIDIAN", 0x1A1029}, {"LANTERN", 0xA7C4C0}, {"BEACON", 0x86E8E0}, {"LODESTONE", 0x8A8A8A},
        {"BRICK", 0x7A7A7A}, {"ANDESITE", 0x888888}};

    private final Material material;
    protected final Map<String, String> props = new TreeMap<>();

    protected StateData(Material material) { this.material = material; }

    /** The state of a material with its default properties, typed by the kind of block. */
    public static BlockData of(Material m) {
        String n = m.name();
        if (n.endsWith("CANDLE")) return new CandleData(m);
        if (n.endsWith("_BANNER")) return new RotatableData(m);
        // Lanterns get a lit property here, but in the game they have hanging and waterlogged
        // instead and are not Lightable.
        if (n.endsWith("LANTERN") && !n.startsWith("SEA") || n.equals("BLAST_FURNACE")) return new LightableData(m);
        return new StateData(m);
    }

    /** Parses "minecraft:name[key=value,...]", the form {@link #getAsString} writes. */
    public static BlockData parse(String text) {
        int open = text.indexOf('[');
        Material m = Material.matchMaterial(open < 0 ? text : text.substring(0, open));
        if (m == null) throw new IllegalArgumentException("Unknown block state " + text);
        StateData d = (StateData) of(m);
        if (open >= 0) {
            // Property names and values are stored unchecked, where Bukkit.createBlockData rejects
            // properties the block lacks.
            for (String kv : text.substring(open + 1, text.length() - 1).split(",")) {
                if (kv.isEmpty()) continue;
                int eq = kv.indexOf('=');
                d.props.put(kv.substring(0, eq), kv.substring(eq + 1));
            }
        }
        return d;
    }

    @Override
    public Material getMaterial() { return material; }

    /**
     * Only the few properties this stub sets appear, while Paper writes every property of the
     * state.
     */
    @Override
    public String getAsString() {
        String base = "minecraft:" + material.name().toLowerCase(Locale.ROOT);
        if (props.isEmpty()) return base;
        StringBuilder b = new StringBuilder(base).append('[');
        props.forEach((k, v) -> b.append(k).append('=').append(v).append(','));
        b.setCharAt(b.length() - 1, ']');
        return b.toString();
    }

    @Override
    public Color getMapColor() {
        // The colour is guessed from words in the material name, where Paper returns the block's
        // own map colour.
        for (Object[] p : PALETTE) if (material.name().contains((String) p[0])) return Color.fromRGB((Integer) p[1]);
        return Color.fromRGB(0x707070);
    }

    @Override
    public BlockData clone() {
        StateData copy = (StateData) of(material);
        copy.props.putAll(props);
        return copy;
    }

    @Override
    public boolean equals(Object o) { return o instanceof StateData d && d.getAsString().equals(getAsString()); }

    @Override
    public int hashCode() { return getAsString().hashCode(); }

    @Override
    public String toString() { return getAsString(); }

    static class LightableData extends StateData implements Lightable {
        LightableData(Material m) {
            super(m);
            props.put("lit", "false");
        }

        @Override
        public void setLit(boolean lit) { props.put("lit", Boolean.toString(lit)); }
    }

    static final class CandleData extends LightableData implements Candle {
        CandleData(Material m) {
            super(m);
            props.put("candles", "1");
        }

        @Override
        public void setCandles(int n) {
            if (n < 1 || n > 4) throw new IllegalArgumentException("candles must be 1 to 4");
            props.put("candles", Integer.toString(n));
        }
    }

    static final class RotatableData extends StateData implements Rotatable {
        RotatableData(Material m) {
            super(m);
            // Rotation is kept as a face name, while banners in the game store rotation as a
            // number from 0 to 15.
            props.put("rotation", "north");
        }

        @Override
        public void setRotation(BlockFace face) { props.put("rotation", face.name().toLowerCase(Locale.ROOT)); }
    }
}
