package link.systemlukas.arenanet.game.economy;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

/**
 * The shop as data: parsed into typed entries at load, lenient (bad item →
 * collected problem, the rest loads).
 */
public final class ShopCatalog {

    /** The shop tabs. */
    public enum Category {
        BLOCKS("Blocks"), WEAPONS("Weapons"), ARMOR("Armour"), UTILITY("Utility"), UPGRADES("Team upgrades");

        private final String displayName;

        Category(String displayName) {
            this.displayName = displayName;
        }

        public String displayName() {
            return displayName;
        }

        public static Optional<Category> byId(String id) {
            for (Category c : values()) {
                // A null id becomes "null", which matches no category, so the result is empty
                // rather than an exception.
                if (c.name().equalsIgnoreCase(String.valueOf(id).trim())) {
                    return Optional.of(c);
                }
            }
            return Optional.empty();
        }
    }

    /** What an entry sells. */
    public enum Kind {
        /** A plain item; needs a material. */
        ITEM,
        /** An armour tier. */
        ARMOR,
        /** A team upgrade; carries no price of its own. */
        UPGRADE
    }

    /** One sellable item or tier. */
    public record Entry(
            String id,
            Category category,
            Kind kind,
            /** Material id of the icon / handed item; may be {@code null} for
             * ARMOR and UPGRADE entries. */
            String material,
            int amount,
            String name,
            List<String> lore,
            Price price,
            /** The armour tier this entry represents (ARMOR). */
            ArmorTier tier,
            /** The upgrade track this entry represents (UPGRADE). */
            UpgradeKind upgrade,
            /** Enchantments (id → level). */
            Map<String, Integer> enchants) {
    }

    private final List<Entry> entries;
    private final List<String> problems;

    private ShopCatalog(List<Entry> entries, List<String> problems) {
        this.entries = List.copyOf(entries);
        this.problems = List.copyOf(problems);
    }

    /** All entries, authored order. */
    public List<Entry> entries() {
        return entries;
    }

    /** The entries of one tab, authored order. */
    public List<Entry> in(Category category) {
        return entries.stream().filter(e -> e.category() == category).toList();
    }

    public Optional<Entry> find(String id) {
        return entries.stream().filter(e -> e.id().equals(id)).findFirst();
    }

    /** Soft problems from the parse (one bad item must not block the shop). */
    public List<String> problems() {
        return problems;
    }

    /** Parses a price section into a price. */
    public static Price parsePrice(Object raw) {
        if (raw instanceof Map<?, ?> m) {
            int[] v = new int[3];
            for (var e : m.entrySet()) {
                // Resource keys are case-insensitive; "Slag" and "SLAG" in one section both land
                // on slag, the later one winning.
                String key = String.valueOf(e.getKey()).toLowerCase(Locale.ROOT);
                Resource r;
                try {
                    r = Resource.valueOf(key.toUpperCase(Locale.ROOT));
                } catch (IllegalArgumentException ex) {
                    throw new IllegalArgumentException("unknown resource '" + key + "' (use slag, cells, shards)");
                }
                // Fractions are truncated before the bounds check, so 4.9 costs 4.
                if (!(e.getValue() instanceof Number n) || n.intValue() < 0 || n.intValue() > 100000) {
                    throw new IllegalArgumentException("price of " + key + " must be a number between 0 and 100000");
                }
                v[r.ordinal()] = n.intValue();
            }
            // Resources left out cost 0; an empty section yields an all-zero price.
            return new Price(v[0], v[1], v[2]);
        }
        throw new IllegalArgumentException("price must be a section like {slag: 4}");
    }

    /** Parses the shop section; bad entries are collected as problems and skipped. */
    public static ShopCatalog parse(List<?> rawEntries) {
        List<Entry> out = new ArrayList<>();
        List<String> problems = new ArrayList<>();
        int i = 0;
        // A null list is read as empty, giving an empty catalog with no problems.
        for (Object raw : rawEntries == null ? List.<Object>of() : rawEntries) {
            i++;
            if (!(raw instanceof Map<?, ?> m)) {
                // Positions in problem messages count from 1.
                problems.add("items[" + i + "] is not a section");
                continue;
            }
            try {
                Entry e = parseEntry(m);
                // The first entry with an id wins; later duplicates are reported and skipped.
                if (out.stream().anyMatch(x -> x.id().equals(e.id()))) {
                    throw new IllegalArgumentException("duplicate id '" + e.id() + "'");
                }
                out.add(e);
            } catch (IllegalArgumentException ex) {
                problems.add("items[" + i + "]: " + ex.getMessage());
            }
        }
        return new ShopCatalog(out, problems);
    }

    private static Entry parseEntry(Map<?, ?> m) {
        String id = str(m, "id");
        // Ids are 1 to 32 characters; a number id is taken in its text form, such as "5".
        if (id == null || !id.matches("[a-z0-9_-]{1,32}")) {
            throw new IllegalArgumentException("id must be lower case letters, digits, '-' or '_'");
        }
        Category cat = Category.byId(str(m, "category")).orElseThrow(
                () -> new IllegalArgumentException(id + ": unknown category '" + str(m, "category") + "'"));

        // Entry shape is inferred from the keys present: armor/upgrade entries
        // may omit the material; plain items must carry one.
        Kind kind = Kind.ITEM;
        ArmorTier tier = null;
        UpgradeKind upgrade = null;
        // When both keys are present, armor wins and the upgrade key is ignored.
        if (str(m, "armor") != null) {
            kind = Kind.ARMOR;
            tier = ArmorTier.byId(str(m, "armor")).orElseThrow(
                    () -> new IllegalArgumentException(id + ": unknown armour tier"));
        } else if (str(m, "upgrade") != null) {
            kind = Kind.UPGRADE;
            upgrade = UpgradeKind.byId(str(m, "upgrade")).orElseThrow(
                    () -> new IllegalArgumentException(id + ": unknown upgrade"));
        }

        String material = str(m, "material");
        if (kind == Kind.ITEM && material == null) {
            throw new IllegalArgumentException(id + ": material is required");
        }
        // A non-numeric amount, including a numeric string, silently becomes 1.
        int amount = m.get("amount") instanceof Number n ? n.intValue() : 1;
        if (amount < 1 || amount > 64) {
            throw new IllegalArgumentException(id + ": amount must be 1..64");
        }
        String name = str(m, "name");
        if (name == null) {
            throw new IllegalArgumentException(id + ": name is required");
        }
        List<String> lore = new ArrayList<>();
        // Lore lines are stringified as given; a non-list lore is ignored.
        if (m.get("lore") instanceof List<?> l) {
            for (Object o : l) {
                lore.add(String.valueOf(o));
            }
        }
        // Upgrade entries carry no price of their own.
        Price price = kind == Kind.UPGRADE ? Price.FREE : parsePrice(m.get("price"));

        // Enchantments: `enchants: {sharpness: 2, unbreaking: 1}`, levels 1..10,
        // ids lower-cased.
        LinkedHashMap<String, Integer> enchants = new LinkedHashMap<>();
        // A non-map enchants value is ignored. Keys differing only in case collide, the later
        // level winning.
        if (m.get("enchants") instanceof Map<?, ?> em) {
            for (var e : em.entrySet()) {
                if (!(e.getValue() instanceof Number lvl) || lvl.intValue() < 1 || lvl.intValue() > 10) {
                    throw new IllegalArgumentException(id + ": enchant levels must be 1..10");
                }
                enchants.put(String.valueOf(e.getKey()).toLowerCase(Locale.ROOT), lvl.intValue());
            }
        }

        // A material is upper-cased for lookup; a missing one stays null, which only ARMOR and
        // UPGRADE entries can reach.
        return new Entry(id, cat, kind, material == null ? null : material.toUpperCase(Locale.ROOT),
                amount, name, lore, price, tier, upgrade, Map.copyOf(enchants));
    }

    private static String str(Map<?, ?> m, String key) {
        Object o = m.get(key);
        return o == null ? null : String.valueOf(o);
    }
}
