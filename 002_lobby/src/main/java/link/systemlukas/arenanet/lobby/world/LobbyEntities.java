/*
 * Spawns the lobby's non-persistent hitboxes, gate labels, mode holograms and monument title, and
 * keeps their text current. Every entity gets a "poi" string in its persistent data container,
 * which is how clear() finds leftovers and how poiOf() maps a clicked entity back to its target.
 * spawn() clears first, then spawns from the blueprint and fills the initial text. startTasks()
 * then runs a 20-tick loop that refreshes labels, flips the ranking view and refreshes boards,
 * plus a 4-tick particle task. The text maps remember the last Component sent to each display, so
 * unchanged text is not re-sent.
 */
package link.systemlukas.arenanet.lobby.world;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Supplier;

import link.systemlukas.arenanet.lobby.config.LobbyConfig;
import link.systemlukas.arenanet.lobby.config.MessageBook;
import link.systemlukas.arenanet.lobby.config.Settings;
import link.systemlukas.arenanet.lobby.data.NetworkSnapshot;
import link.systemlukas.arenanet.lobby.leaderboard.LeaderboardCache;
import link.systemlukas.arenanet.lobby.leaderboard.LeaderboardFormatter;
import link.systemlukas.arenanet.lobby.leaderboard.LeaderboardSnapshot;
import link.systemlukas.arenanet.lobby.leaderboard.RankingView;
import link.systemlukas.arenanet.lobby.parkour.ParkourService;
import link.systemlukas.arenanet.protocol.GameMode;
import link.systemlukas.arenanet.protocol.Messages;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.JoinConfiguration;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.World;
import org.bukkit.entity.Display;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Interaction;
import org.bukkit.entity.Player;
import org.bukkit.entity.TextDisplay;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;
import org.bukkit.util.Transformation;
import org.joml.AxisAngle4f;
import org.joml.Vector3f;

/**
 * The live lobby entities, all non-persistent: the gate {@link Interaction} hitboxes, the gate
 * floating labels, the mode-leaderboard holograms, the monument title and the central-monument
 * animation. Every entity is tagged with a {@code poi} string so a clicked hitbox can be resolved
 * back to its point of interest.
 */
public final class LobbyEntities {

    /** Ticks between label refreshes and leaderboard rotation checks. */
    private static final long BOARD_CHECK_TICKS = 20L;

    private final Plugin plugin;
    private final Settings settings;
    private final LobbyWorldService worlds;
    private final Supplier<NetworkSnapshot> snapshot;
    private final LeaderboardCache cache;
    private final Supplier<Boolean> leaderboardAvailable;
    private final ParkourService parkour;
    /**
     * Key "poi" is namespaced by the plugin; tag() writes it and poiOf() reads it, so both must
     * use this same key.
     */
    private final NamespacedKey poiKey;

    /** Live gate labels by target (a mode id or {@code "parkour"}). */
    private final Map<String, TextDisplay> gateLabels = new HashMap<>();
    /**
     * Last text pushed to each gate label, keyed like gateLabels; refreshGateLabels compares
     * against it to skip redundant updates.
     */
    private final Map<String, Component> gateTexts = new HashMap<>();

    /** Live hologram per mode. */
    private final Map<GameMode, TextDisplay> boards = new HashMap<>();
    /**
     * Last text pushed to each hologram; refreshBoards(false) skips modes whose new text equals
     * this, while refreshBoards(true) ignores it.
     */
    private final Map<GameMode, Component> boardTexts = new HashMap<>();
    /**
     * Flipped by the 20-tick task once rotateSeconds have passed since viewSince. For example,
     * with 30 seconds the flip happens on the first check at or after 30000 ms, so up to one check
     * (about a second) late.
     */
    private RankingView view = RankingView.SEASON;
    private long viewSince = System.currentTimeMillis();

    public LobbyEntities(Plugin plugin, Settings settings, LobbyWorldService worlds,
                         Supplier<NetworkSnapshot> snapshot, LeaderboardCache cache,
                         Supplier<Boolean> leaderboardAvailable, ParkourService parkour) {
        this.plugin = plugin;
        this.settings = settings;
        this.worlds = worlds;
        this.snapshot = snapshot;
        this.cache = cache;
        this.leaderboardAvailable = leaderboardAvailable;
        this.parkour = parkour;
        this.poiKey = new NamespacedKey(plugin, "poi");
    }

    /** Returns the point-of-interest tag of a lobby entity, or {@code null}. */
    public String poiOf(Entity e) {
        // Entities without the tag yield null, which clear() uses to tell lobby entities from
        // everything else.
        return e.getPersistentDataContainer().get(poiKey, PersistentDataType.STRING);
    }

    /** Removes every lobby entity this plugin owns (so restarts never stack duplicates). */
    public void clear() {
        World w = worlds.world();
        // Removes any tagged entity in the world, including ones left from an earlier run; the
        // maps are emptied because the displays they referenced are now gone.
        for (Entity e : w.getEntities()) if (poiOf(e) != null) e.remove();
        gateLabels.clear();
        gateTexts.clear();
        boards.clear();
        boardTexts.clear();
    }

    /** Spawns every interactable entity from the blueprint, then initial content. */
    public void spawn() {
        // Clearing first makes spawn() repeatable without stacking duplicates.
        clear();
        World w = worlds.world();
        LobbyBlueprint bp = worlds.blueprint();

        for (LobbyBlueprint.Gate g : bp.gates()) {
            // The same id rule is used in refreshGateLabels, so labels are found again under this
            // key.
            String id = g.isParkour() ? "parkour" : g.mode().id();
            // The hitbox is centred on the pad block at a fixed height of 65, whatever the pad's
            // own y.
            Location pad = new Location(w, g.pad().x() + 0.5, 65, g.pad().z() + 0.5);
            w.spawn(pad, Interaction.class, i -> {
                i.setInteractionWidth(3.4f);
                i.setInteractionHeight(2.8f);
                i.setPersistent(false);
                tag(i, "gate:" + id);
            });
            // Label floating above the gate apex.
            Location label = new Location(w, g.archCentre().x() + 0.5, 79.5, g.archCentre().z() + 0.5);
            // Spawned empty; refreshGateLabels fills it at the end of spawn().
            TextDisplay td = spawnText(w, label, Component.empty(), 3.0f, Display.Billboard.VERTICAL, 80);
            tag(td, "label:" + id);
            gateLabels.put(id, td);
        }

        for (LobbyBlueprint.Board b : bp.boards()) {
            var base = b.hologramBase();
            Location pos = new Location(w, base.x() + 0.5, base.y() + 1.0, base.z() + 0.5);
            // Scale and view range come from the leaderboard config instead of fixed values.
            TextDisplay td = spawnText(w, pos, Component.empty(),
                    (float) settings.config().leaderboard().hologramScale(),
                    Display.Billboard.VERTICAL, settings.config().leaderboard().viewRange());
            tag(td, "board:" + b.mode().id());
            boards.put(b.mode(), td);
        }

        // Monument title hangs above the core.
        var core = bp.core();
        // Joins the configured title lines with newlines; with no lines the title is empty.
        TextDisplay title = spawnText(w, new Location(w, core.x() + 0.5, core.y() + 13.5, core.z() + 0.5),
                settings.messages().lines("monument.title").stream()
                        .reduce((a, b) -> a.appendNewline().append(b)).orElse(Component.empty()),
                2.4f, Display.Billboard.VERTICAL, 96);
        tag(title, "title");

        refreshGateLabels();
        // force=true writes every board even if the cached text already matches.
        refreshBoards(true);
    }

    private void tag(Entity e, String value) {
        e.getPersistentDataContainer().set(poiKey, PersistentDataType.STRING, value);
    }

    private TextDisplay spawnText(World w, Location at, Component text, float scale,
                                  Display.Billboard billboard, int viewRangeBlocks) {
        return w.spawn(at, TextDisplay.class, td -> {
            td.setPersistent(false);
            td.text(text);
            td.setBillboard(billboard);
            td.setAlignment(TextDisplay.TextAlignment.CENTER);
            // Alpha 150 of 255 gives a semi-transparent dark backdrop.
            td.setBackgroundColor(Color.fromARGB(150, 20, 17, 15));
            td.setShadowed(true);
            td.setSeeThrough(false);
            td.setLineWidth(400);
            // Converts a distance in blocks to the value passed here by dividing by 64; 80 blocks
            // becomes 1.25.
            td.setViewRange(viewRangeBlocks / 64f);
            // Uniform scale with no translation or rotation, so the text stays centred on its
            // spawn location.
            td.setTransformation(new Transformation(
                    new Vector3f(), new AxisAngle4f(),
                    new Vector3f(scale, scale, scale), new AxisAngle4f()));
        });
    }

    // ------------------------------------------------------------------ tasks

    /** Starts the label-refresh, leaderboard-rotation and core-animation tasks. */
    public void startTasks() {
        // Runs every 20 ticks, first after 20 ticks.
        Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            refreshGateLabels();
            // Read each run, so a changed rotateSeconds setting takes effect without restarting
            // the task.
            long rotateMs = settings.config().leaderboard().rotateSeconds() * 1000L;
            if (System.currentTimeMillis() - viewSince >= rotateMs) {
                view = view.other();
                viewSince = System.currentTimeMillis();
            }
            refreshBoards(false);
        }, BOARD_CHECK_TICKS, BOARD_CHECK_TICKS);

        // Particles every 4 ticks; coreEffects returns early when nobody is near.
        Bukkit.getScheduler().runTaskTimer(plugin, this::coreEffects, 4L, 4L);
    }

    private void refreshGateLabels() {
        MessageBook msg = settings.messages();
        NetworkSnapshot snap = snapshot.get();
        for (LobbyBlueprint.Gate g : worlds.blueprint().gates()) {
            String id = g.isParkour() ? "parkour" : g.mode().id();
            TextDisplay td = gateLabels.get(id);
            // Skips gates whose label was never spawned or has been removed.
            if (td == null || !td.isValid()) continue;
            Component text;
            if (g.isParkour()) {
                text = join(msg.lines("gate.parkour",
                        Placeholder.unparsed("count", String.valueOf(parkour.activeRuns()))));
            } else {
                Messages.QueueStats q = snap.queue(g.mode().id());
                // Maintenance wins over an offline Redis; only when both are fine is the normal
                // "gate.mode" text used.
                String key = snap.maintenanceOn() ? "gate.mode-maintenance"
                        : !snap.redisUp() ? "gate.mode-offline" : "gate.mode";
                text = join(msg.lines(key,
                        Placeholder.component("mode", msg.line("mode." + g.mode().id() + ".name")),
                        Placeholder.component("blurb", msg.line("mode." + g.mode().id() + ".blurb")),
                        Placeholder.unparsed("players", String.valueOf(q == null ? 0 : q.players())),
                        Placeholder.unparsed("in_match", String.valueOf(snap.playersInMatches(g.mode().id())))));
            }
            // Comparing Components avoids re-sending identical text to viewers every second.
            if (!text.equals(gateTexts.get(id))) {
                td.text(text);
                gateTexts.put(id, text);
            }
        }
    }

    private static Component join(List<Component> lines) {
        return Component.join(JoinConfiguration.newlines(), lines);
    }

    private void refreshBoards(boolean force) {
        LobbyConfig.Leaderboard lb = settings.config().leaderboard();
        // When disabled, holograms keep whatever text they had, which is empty right after
        // spawn().
        if (!lb.enabled()) return;
        LeaderboardFormatter fmt = new LeaderboardFormatter(settings.messages(), lb.rows());
        long now = System.currentTimeMillis();
        for (var e : boards.entrySet()) {
            TextDisplay td = e.getValue();
            if (td == null || !td.isValid()) continue;
            GameMode mode = e.getKey();
            Component text;
            // Without a database every board shows the same message with the mode id upper-cased.
            if (!leaderboardAvailable.get()) {
                text = join(settings.messages().lines("hologram.no-database",
                        Placeholder.component("mode", Component.text(mode.id().toUpperCase(Locale.ROOT)))));
            } else {
                // The snapshot may be null; the formatter receives it along with cache age,
                // failure state and refresh interval.
                LeaderboardSnapshot snap = cache.get(mode.id()).orElse(null);
                text = fmt.hologram(mode, view, snap, cache.ageMillis(mode.id(), now),
                        cache.failing(), lb.refreshSeconds());
            }
            if (!force && text.equals(boardTexts.get(mode))) continue;
            td.text(text);
            boardTexts.put(mode, text);
        }
    }

    /** Orbiting end-rod cluster and a faint dust pulse around the monument, timed by the wall clock. */
    private void coreEffects() {
        World w = worlds.world();
        var core = worlds.blueprint().core();
        Location centre = new Location(w, core.x() + 0.5, core.y() + 0.5, core.z() + 0.5);
        // Skip the work when nobody is near the monument.
        boolean anyone = false;
        for (Player p : w.getPlayers()) {
            // Compares squared distance against 70 squared (4900), skipping a square root per
            // player.
            if (p.getLocation().distanceSquared(centre) < 70 * 70) { anyone = true; break; }
        }
        if (!anyone) return;

        // One full turn every 6000 ms of wall-clock time; at 1500 ms into the cycle the angle is
        // π/2.
        double angle = (System.currentTimeMillis() % 6000L) / 6000.0 * Math.PI * 2;
        List<Location> ring = new ArrayList<>(3);
        for (int k = 0; k < 3; k++) {
            // Three points 120 degrees apart around the core.
            double a = angle + k * Math.PI * 2 / 3;
            // Horizontal radius 3.8; the height bobs by ±0.8 twice per orbit because it uses
            // sin(2a).
            ring.add(centre.clone().add(Math.cos(a) * 3.8, Math.sin(a * 2) * 0.8, Math.sin(a) * 3.8));
        }
        for (Location l : ring) w.spawnParticle(Particle.END_ROD, l, 1, 0, 0, 0, 0);
        // Two orange dust particles scattered up to 1.6 blocks around the centre on each axis.
        w.spawnParticle(Particle.DUST, centre, 2, 1.6, 1.6, 1.6, 0,
                new Particle.DustOptions(Color.fromRGB(0xFF7A1A), 1.1f));
    }
}
