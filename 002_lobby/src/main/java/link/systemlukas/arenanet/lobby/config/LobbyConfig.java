/*
 * Turns a Bukkit configuration section into an immutable tree of records, one per lobby feature,
 * and gathers readable problems alongside it. parse reads each feature's sub-section through a
 * ConfigReader, using typed calls that carry a fallback value and, for numbers, a lower and upper
 * bound. A few values get extra checks here: the season format, the bypass game mode, hotbar slot
 * clashes, and cosmetic ids and categories. Each check records a problem and then either
 * substitutes a value or skips the entry. The result is a Parsed pair of config and error list,
 * and defaults() reuses the same path with no section.
 */
package link.systemlukas.arenanet.lobby.config;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;

/**
 * Top-level bundle returned by parse; a new setting needs a component here, a read inside parse
 * and a fallback value there.
 */
public record LobbyConfig(World world, Network network, Queue queue, Leaderboard leaderboard, Parkour parkour,
                          DoubleJump doubleJump, Protections protections, Scoreboard scoreboard,
                          DailyReward dailyReward, Cosmetics cosmetics, Hotbar hotbar) {

    /**
     * The config is returned even when errors were found, because the checks in parse record
     * problems and continue rather than stop, so the caller decides whether to warn or refuse.
     */
    public record Parsed(LobbyConfig config, List<String> errors) {
    }

    /**
     * time is bounded to 0..23999, one Minecraft day of ticks.
     */
    public record World(String name, int time, int voidY, boolean buildOnStart, boolean forceRebuild) {
    }

    public record Network(int pollIntervalMs) {
    }

    public record Queue(int partialStartSeconds, int arenaStartSeconds, int perMissingPlayerSeconds,
                        int maxEstimateSeconds, int clickCooldownMs, int optimisticSeconds, int expireMinutes,
                        boolean bossbar, boolean actionbar) {
    }

    public record Leaderboard(boolean enabled, int refreshSeconds, int rotateSeconds, int rows, String season,
                              double hologramScale, int viewRange, int poolSize, int connectTimeoutMs,
                              int queryTimeoutSeconds) {
    }

    public record Parkour(boolean enabled, boolean allowDoubleJump, int fallBelowStartBlocks, int maxMinutes,
                          boolean autoStart) {
    }

    public record DoubleJump(boolean enabled, int cooldownMs, double upward, double forward) {
    }

    public record Protections(boolean enabled, boolean voidTeleport, String bypassGamemode) {
    }

    public record Scoreboard(boolean enabled, int updateTicks) {
    }

    public record DailyReward(boolean enabled, int recheckSeconds, boolean failOpen, String pluginName,
                              List<String> gatedPermissions, String eventClass, String openCommand) {
    }

    /**
     * parseCosmetics upper-cases the configured text and turns '-' into '_' before matching, so a
     * config writes trail or kill-effect.
     */
    public enum Category {TRAIL, KILL_EFFECT}

    public record Cosmetic(String id, Category category, String name, String description, Material icon, int color,
                           boolean free, String permission) {
    }

    /**
     * byId is keyed by cosmetic id; when built by parseCosmetics it is an immutable Map.copyOf.
     */
    public record Cosmetics(boolean enabled, Map<String, Cosmetic> byId) {

        /**
         * Builds a new list on each call, empty when nothing matches; its order follows byId
         * iteration, which for a Map.copyOf is unspecified rather than config order.
         */
        public List<Cosmetic> of(Category category) {
            List<Cosmetic> out = new ArrayList<>();
            for (Cosmetic c : byId.values()) {
                if (c.category() == category) {
                    out.add(c);
                }
            }
            return out;
        }
    }

    /**
     * Slot fields accept -1 to 8; slotClashes treats any negative slot as not placed on the
     * hotbar.
     */
    public record Hotbar(boolean enabled, int selector, int party, int rankings, int daily, int wardrobe,
                         int queueAction, Material selectorItem, Material rankingsItem, Material dailyItem,
                         Material parkourItem) {
    }

    /**
     * Runs the same parse with no section and drops the error list, so the fallback values live in
     * one place: the arguments inside parse.
     */
    public static LobbyConfig defaults() {
        return parse(null).config();
    }

    public static Parsed parse(ConfigurationSection section) {
        ConfigReader r = new ConfigReader(section);

        ConfigReader w = r.section("world");
        World world = new World(
                w.string("name", "world"),
                w.integer("time", 13000, 0, 23999),
                w.integer("void-y", 30, -64, 200),
                w.bool("build-on-start", true),
                w.bool("force-rebuild", false)
        );

        Network network = new Network(r.section("network")
                .integer("poll-interval-ms", 1000, 250, 10000));

        ConfigReader q = r.section("queue");
        Queue queue = new Queue(
                q.integer("partial-start-seconds", 45, 5, 600),
                q.integer("arena-start-seconds", 40, 0, 600),
                q.integer("per-missing-player-seconds", 15, 0, 300),
                q.integer("max-estimate-seconds", 300, 30, 3600),
                q.integer("click-cooldown-ms", 1200, 0, 10000),
                q.integer("optimistic-seconds", 6, 1, 60),
                q.integer("expire-minutes", 20, 1, 240),
                q.bool("bossbar", true),
                q.bool("actionbar", true)
        );

        ConfigReader l = r.section("leaderboard");
        // The season must be a six-digit year and month starting with 20 and a month 01 to 12,
        // e.g. 202611 passes while 202613 or 2026-11 record a problem and fall back to auto.
        String season = l.string("season", "auto");
        if (!season.equals("auto") && !season.matches("20\\d{2}(0[1-9]|1[0-2])")) {
            l.problem("season", "must be 'auto' or a season like 202611, got '" + season + "'");
            season = "auto";
        }
        Leaderboard leaderboard = new Leaderboard(
                l.bool("enabled", true),
                l.integer("refresh-seconds", 30, 5, 3600),
                l.integer("rotate-seconds", 8, 2, 120),
                l.integer("rows", 10, 3, 10),
                season,
                l.decimal("hologram-scale", 1.8, 0.5, 4.0),
                l.integer("view-range", 64, 8, 128),
                l.integer("pool-size", 3, 1, 10),
                l.integer("connect-timeout-ms", 3000, 500, 30000),
                l.integer("query-timeout-seconds", 5, 1, 60)
        );

        ConfigReader p = r.section("parkour");
        Parkour parkour = new Parkour(
                p.bool("enabled", true),
                p.bool("allow-double-jump", false),
                p.integer("fall-below-start-blocks", 6, 2, 60),
                p.integer("max-minutes", 30, 1, 240),
                p.bool("auto-start", true)
        );

        ConfigReader dj = r.section("double-jump");
        DoubleJump doubleJump = new DoubleJump(
                dj.bool("enabled", true),
                dj.integer("cooldown-ms", 2500, 200, 60000),
                dj.decimal("upward", 0.95, 0.2, 2.5),
                dj.decimal("forward", 1.1, 0.0, 3.0)
        );

        ConfigReader pr = r.section("protections");
        // The value is upper-cased before the check, so creative or Spectator pass; a bad value
        // such as survival is reported in its upper-cased form and replaced with CREATIVE.
        String bypass = pr.string("bypass-gamemode", "CREATIVE").toUpperCase(Locale.ROOT);
        if (!List.of("CREATIVE", "SPECTATOR", "NONE").contains(bypass)) {
            pr.problem("bypass-gamemode", "must be CREATIVE, SPECTATOR or NONE, got '" + bypass + "'");
            bypass = "CREATIVE";
        }
        Protections protections = new Protections(
                pr.bool("enabled", true),
                pr.bool("void-teleport", true),
                bypass
        );

        ConfigReader sb = r.section("scoreboard");
        Scoreboard scoreboard = new Scoreboard(sb.bool("enabled", true), sb.integer("update-ticks", 20, 5, 200));

        ConfigReader d = r.section("daily-reward");
        DailyReward daily = new DailyReward(
                d.bool("enabled", true),
                d.integer("recheck-seconds", 20, 5, 600),
                d.bool("fail-open", false),
                d.string("plugin", "StreakRewards"),
                d.stringList("gated-permissions", List.of("streakrewards.use", "streakrewards.notify")),
                d.string("event-class", "link.systemlukas.streakrewards.api.RewardClaimEvent"),
                d.string("open-command", "rewards")
        );

        // Cosmetics need per-entry parsing and a default set, so they are handled in their own
        // method.
        Cosmetics cosmetics = parseCosmetics(r.section("cosmetics"));

        ConfigReader h = r.section("hotbar");
        Hotbar hotbar = new Hotbar(
                h.bool("enabled", true),
                h.integer("selector-slot", 0, -1, 8),
                h.integer("party-slot", 1, -1, 8),
                h.integer("rankings-slot", 2, -1, 8),
                h.integer("daily-slot", 6, -1, 8),
                h.integer("wardrobe-slot", 7, -1, 8),
                h.integer("queue-action-slot", 8, -1, 8),
                h.material("selector-item", Material.COMPASS),
                h.material("rankings-item", Material.GOLD_INGOT),
                h.material("daily-item", Material.CLOCK),
                h.material("parkour-item", Material.FEATHER)
        );
        // Clashes are only reported under the hotbar section's slots key; the Hotbar record keeps
        // the clashing values as read.
        List<String> clashes = slotClashes(hotbar);
        for (String c : clashes) {
            h.problem("slots", c);
        }

        LobbyConfig config = new LobbyConfig(world, network, queue, leaderboard, parkour, doubleJump, protections,
                scoreboard, daily, cosmetics, hotbar);
        return new Parsed(config, r.errors());
    }

    /**
     * Reports each slot shared by several hotbar items, in the fixed order of the table below.
     * With selector, party and rankings all on 0 it yields two messages: selector with party, then
     * party with rankings, because each put replaces the previous name.
     */
    private static List<String> slotClashes(Hotbar h) {
        Map<Integer, String> used = new LinkedHashMap<>();
        List<String> out = new ArrayList<>();
        // Pairs of display name and slot; this order decides which name appears first in a clash
        // message.
        Object[][] slots = {
                {"selector", h.selector()}, {"party", h.party()}, {"rankings", h.rankings()},
                {"daily", h.daily()}, {"wardrobe", h.wardrobe()}, {"queue-action", h.queueAction()}
        };
        for (Object[] s : slots) {
            int slot = (int) s[1];
            // Negative slots (the -1 minimum) are skipped, so any number of items can be left off
            // the hotbar without clashing.
            if (slot < 0) {
                continue;
            }
            // Map.put returns the name already stored for this slot, which is how a second user of
            // the slot is detected.
            String prev = used.put(slot, (String) s[0]);
            if (prev != null) {
                out.add("slot " + slot + " is used by both '" + prev + "' and '" + s[0] + "'");
            }
        }
        return out;
    }

    /**
     * Reads the cosmetics section into an id-keyed map. Entries with a bad id or category are
     * reported and left out, not replaced.
     */
    private static Cosmetics parseCosmetics(ConfigReader c) {
        // enabled is read independently; the items below are parsed whether or not it is true.
        boolean enabled = c.bool("enabled", true);
        Map<String, Cosmetic> byId = new LinkedHashMap<>();
        ConfigReader items = c.section("items");
        // With no items configured, the built-in set is used; once any item is listed, only the
        // listed items exist and the built-in ones are not merged in.
        if (items.keys().isEmpty()) {
            for (Cosmetic d : defaultCosmetics()) {
                byId.put(d.id(), d);
            }
        } else {
            for (String id : items.keys()) {
                // Ids must be 1 to 24 characters of lower-case letters, digits and underscore;
                // e.g. Ember-Trail is rejected and skipped.
                if (!id.matches("[a-z0-9_]{1,24}")) {
                    items.problem(id, "id must be lower case letters, digits and _ (max 24)");
                    continue;
                }
                ConfigReader i = items.section(id);
                // Normalises the category text, e.g. kill-effect becomes KILL_EFFECT, which
                // Category.valueOf accepts.
                String cat = i.string("category", "trail").toUpperCase(Locale.ROOT).replace('-', '_');
                Category category;
                try {
                    category = Category.valueOf(cat);
                } catch (IllegalArgumentException e) {
                    i.problem("category", "must be trail or kill-effect, got '" + cat + "'");
                    // An unknown category drops the whole entry rather than defaulting it.
                    continue;
                }
                byId.put(id, new Cosmetic(
                        id, category,
                        i.string("name", id),
                        i.string("description", ""),
                        i.material("icon", Material.PAPER),
                        i.color("color", 0xFF7A1A),
                        i.bool("free", false),
                        i.string("permission", "arenanet.cosmetic." + id)
                ));
            }
        }
        return new Cosmetics(enabled, Map.copyOf(byId));
    }

    /**
     * Seven built-in cosmetics, four trails and three kill effects; only ember_trail and
     * tide_trail are marked free. Each name opens with a MiniMessage colour tag matching its
     * colour field.
     */
    static List<Cosmetic> defaultCosmetics() {
        return List.of(
                new Cosmetic("ember_trail", Category.TRAIL, "<#ff5a36>Ember Trail",
                        "Warm sparks follow every step.", Material.BLAZE_POWDER, 0xFF5A36, true,
                        "arenanet.cosmetic.ember_trail"),
                new Cosmetic("tide_trail", Category.TRAIL, "<#29c7d9>Tide Trail",
                        "A cool ripple of light.", Material.PRISMARINE_SHARD, 0x29C7D9, true,
                        "arenanet.cosmetic.tide_trail"),
                new Cosmetic("moss_trail", Category.TRAIL, "<#8fd14f>Moss Trail",
                        "Green motes drift behind you.", Material.SLIME_BALL, 0x8FD14F, false,
                        "arenanet.cosmetic.moss_trail"),
                new Cosmetic("sun_trail", Category.TRAIL, "<#ffd23f>Sun Trail",
                        "Golden glitter in your wake.", Material.GLOWSTONE_DUST, 0xFFD23F, false,
                        "arenanet.cosmetic.sun_trail"),
                new Cosmetic("core_burst", Category.KILL_EFFECT, "<#ff7a1a>Core Burst",
                        "A flash of orange where a rival fell.", Material.FIRE_CHARGE, 0xFF7A1A, false,
                        "arenanet.cosmetic.core_burst"),
                new Cosmetic("tide_surge", Category.KILL_EFFECT, "<#29c7d9>Tide Surge",
                        "A rising wave of sparks.", Material.HEART_OF_THE_SEA, 0x29C7D9, false,
                        "arenanet.cosmetic.tide_surge"),
                new Cosmetic("sun_flare", Category.KILL_EFFECT, "<#ffd23f>Sun Flare",
                        "A short, bright flare.", Material.GOLD_NUGGET, 0xFFD23F, false,
                        "arenanet.cosmetic.sun_flare")
        );
    }
}
