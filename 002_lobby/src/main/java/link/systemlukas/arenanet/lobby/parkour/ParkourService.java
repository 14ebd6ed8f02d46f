package link.systemlukas.arenanet.lobby.parkour;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import link.systemlukas.arenanet.lobby.config.MessageBook;
import link.systemlukas.arenanet.lobby.config.Settings;
import link.systemlukas.arenanet.lobby.gui.Ui;
import link.systemlukas.arenanet.lobby.util.TimeFormat;
import link.systemlukas.arenanet.lobby.world.Vec3i;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;
import net.kyori.adventure.title.Title;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.FireworkEffect;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Firework;
import org.bukkit.entity.Player;
import org.bukkit.inventory.meta.FireworkMeta;
import org.bukkit.plugin.Plugin;
import org.bukkit.potion.PotionEffectType;

/**
 * Runs the jump-and-run.
 *
 * <p>A run starts explicitly via {@link #start}, which teleports the player onto the start
 * platform, or automatically (if enabled) as soon as a player steps onto the start platform.</p>
 *
 * <p>The time is measured server-side with {@code System.currentTimeMillis()}.
 * A timer shows the actionbar and enforces the overall time limit; each move is evaluated —
 * a run ends only when the player stands on the finish platform.</p>
 *
 * <p>Personal bests are stored through {@link ParkourBests} and cached locally.</p>
 */
public final class ParkourService {

    /** Delay between a finish and the automatic return to the spawn. */
    private static final long RETURN_DELAY_TICKS = 160L;

    private final Plugin plugin;
    private final Settings settings;
    private final Supplier<World> world;
    private final Supplier<Location> spawn;

    private final ParkourBests bests;
    /**
     * Only touched from scheduler main-thread callbacks and move handling. Unlike bestCache it is
     * not concurrent.
     */
    private final Map<UUID, ParkourRun> runs = new HashMap<>();
    /** Local cache of the personal bests — synchronously readable for the hotbar item. */
    private final Map<UUID, Long> bestCache = new ConcurrentHashMap<>();
    /** Who is currently standing on the start platform — for the edge trigger of the auto start. */
    private final Set<UUID> onStart = new HashSet<>();
    /** The course all runs use. */
    private final ParkourCourse course;
    /** Refreshes the hotbar of a player — called after start, finish and leaving. */
    private final Consumer<Player> hotbarRefresh;

    public ParkourService(Plugin plugin, Settings settings, ParkourCourse course,
                          Supplier<World> world, Supplier<Location> spawn,
                          ParkourBests bests, Consumer<Player> hotbarRefresh) {
        this.plugin = plugin;
        this.settings = settings;
        this.course = course;
        this.world = world;
        this.spawn = spawn;
        this.bests = bests;
        this.hotbarRefresh = hotbarRefresh;
    }

    /** Whether the feature is not switched off in the settings. */
    public boolean enabled() {
        return settings.config().parkour().enabled();
    }

    /** Whether the player currently performs a run. */
    public boolean active(UUID player) {
        return runs.containsKey(player);
    }

    /** Number of active runs. */
    public int activeRuns() {
        return runs.size();
    }

    /** Starts the quick timer task: actionbar and overall time limit. */
    public void startTimer() {
        // Runs every 2 ticks, which is 100 ms at 20 TPS, with the first run after 2 ticks.
        Bukkit.getScheduler().runTaskTimer(plugin, this::tick, 2L, 2L);
    }

    /**
     * Loads the personal best of the player asynchronously into the cache.
     */
    public void loadBest(UUID player) {
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            try {
                long b = bests.best(player);
                if (b > 0) {
                    // min keeps a faster time already cached by a finish that completed before
                    // this load returned.
                    bestCache.merge(player, b, Math::min);
                }
            } catch (RuntimeException e) {
                // On failure the cache stays empty, so bestOf reports 0 until a finish sets a
                // time.
                plugin.getLogger().fine("Could not load the parkour best of "
                        + player + ": " + e.getMessage());
            }
        });
    }

    /** Best time of the player in milliseconds — 0 if none exists yet. */
    public long bestOf(UUID player) {
        return bestCache.getOrDefault(player, 0L);
    }

    /** Starts a run for the player and teleports them onto the start platform. */
    public void start(Player player) {
        MessageBook msg = settings.messages();
        if (!enabled()) {
            player.sendMessage(msg.chat("parkour.disabled"));
            return;
        }
        if (!player.hasPermission("arenanet.lobby.parkour")) {
            player.sendMessage(msg.chat("command.no-permission"));
            return;
        }
        begin(player, true);
    }

    /**
     * Starts or restarts a run: clean state, Adventure mode, optionally a teleport onto the
     * start platform.
     */
    private void begin(Player player, boolean teleport) {
        MessageBook msg = settings.messages();
        player.setGameMode(GameMode.ADVENTURE);
        player.setFlying(false);
        player.setFallDistance(0);
        if (teleport) {
            // looking in the jumping direction, towards the first target
            player.teleport(locationOn(course.start(),
                    course.checkpoints().size() > 1 ? course.checkpoints().get(1) : course.finish()));
        }
        // Replaces any existing run, and its clock starts here.
        runs.put(player.getUniqueId(), new ParkourRun(course, System::currentTimeMillis));
        onStart.add(player.getUniqueId()); // do not start immediately again while still on the platform
        player.sendMessage(msg.chat("parkour.start"));
        Ui.tick(player, 1.6f);
        hotbarRefresh.accept(player);
    }

    /** "Back to checkpoint": resets the player to the last secured checkpoint. */
    public void toCheckpoint(Player player) {
        ParkourRun run = runs.get(player.getUniqueId());
        if (run == null) {
            return;
        }
        player.teleport(locationOn(run.respawn(), nextTarget(run)));
        player.setFallDistance(0);
        Ui.tick(player, 1.2f);
    }

    /** "Restart": discards the run and places the player on the start platform again. */
    public void restart(Player player) {
        runs.remove(player.getUniqueId());
        begin(player, true);
    }

    /**
     * Stops the run and optionally brings the player back to the spawn. Also re-arms the
     * automatic start trigger.
     */
    public void leave(Player player, boolean toSpawn, String reasonKey) {
        // Message and hotbar refresh happen only if a run existed. Without a run, leave just
        // teleports, if asked.
        boolean had = runs.remove(player.getUniqueId()) != null;
        // If the player is still on the start platform and auto start is on, the next move starts
        // a new run.
        onStart.remove(player.getUniqueId());
        if (toSpawn) {
            player.teleport(spawn.get());
        }
        if (had) {
            if (reasonKey != null) {
                player.sendMessage(settings.messages().chat(reasonKey));
            }
            hotbarRefresh.accept(player);
        }
    }

    /** Forget the player (quit, kick) — run, start trigger state and cached time. */
    public void forget(Player player) {
        runs.remove(player.getUniqueId());
        onStart.remove(player.getUniqueId());
        // Dropping the cached best means a rejoin must call loadBest again.
        bestCache.remove(player.getUniqueId());
    }

    /**
     * Core: evaluates a player move, starts runs when stepping onto the start platform and
     * handles reaching a target or falling.
     */
    public void onMove(Player player, Location to) {
        if (!enabled()) {
            return;
        }
        UUID id = player.getUniqueId();
        ParkourRun run = runs.get(id);

        if (run == null) {
            // No run yet: walking onto the start platform starts the run.
            if (settings.config().parkour().autoStart()) {
                boolean touching = course.touches(course.start(), to.getX(), to.getY(), to.getZ());
                // Only the step from off to on the platform starts a run; standing on it keeps the
                // id in onStart. Creative players are excluded so begin() does not switch them to
                // adventure mode.
                if (touching && !onStart.contains(id)
                        && player.getGameMode() != GameMode.CREATIVE
                        && player.hasPermission("arenanet.lobby.parkour")) {
                    begin(player, false);
                }
                if (touching) {
                    onStart.add(id);
                } else {
                    onStart.remove(id); // stepping off the platform re-arms the auto start
                }
            }
            return;
        }

        // A running run: check for cheating first.
        if (cheating(player)) {
            leave(player, true, "parkour.cancelled-cheat");
            return;
        }

        // Fall below the last checkpoint level → back to that checkpoint (the timer keeps running).
        if (to.getY() < run.respawn().y() - settings.config().parkour().fallBelowStartBlocks()) {
            run.fell();
            player.sendMessage(settings.messages().chat("parkour.fell"));
            Ui.deny(player);
            toCheckpoint(player);
            return;
        }

        // Progress checking: a checkpoint shows a status message, the finish evaluates the time.
        ParkourRun.Progress progress = run.update(to.getX(), to.getY(), to.getZ());
        if (progress instanceof ParkourRun.Progress.Checkpoint cp) {
            checkpointReached(player, run, cp);
        } else if (progress instanceof ParkourRun.Progress.Finished fin) {
            finished(player, run, fin);
        }
    }

    /**
     * Counts as cheating: a game mode other than adventure or survival, flying, gliding,
     * riding, or a speed, jump boost or levitation effect.
     */
    private boolean cheating(Player p) {
        GameMode gm = p.getGameMode();
        return (gm != GameMode.ADVENTURE && gm != GameMode.SURVIVAL)
                || p.isFlying() || p.isGliding() || p.isInsideVehicle()
                || p.hasPotionEffect(PotionEffectType.SPEED)
                || p.hasPotionEffect(PotionEffectType.JUMP_BOOST)
                || p.hasPotionEffect(PotionEffectType.LEVITATION);
    }

    private void checkpointReached(Player player, ParkourRun run, ParkourRun.Progress.Checkpoint cp) {
        MessageBook msg = settings.messages();
        player.sendMessage(msg.chat("parkour.checkpoint",
                Placeholder.unparsed("checkpoint", String.valueOf(cp.index())),
                Placeholder.unparsed("total", String.valueOf(run.checkpointsTotal())),
                Placeholder.unparsed("time", TimeFormat.stopwatch(cp.splitMillis()))));
        Ui.success(player);
    }

    /**
     * Finish: persists a new best time, shows title and messages, fireworks, refreshes the
     * hotbar and returns the player to the spawn after a delay.
     */
    private void finished(Player player, ParkourRun run, ParkourRun.Progress.Finished fin) {
        MessageBook msg = settings.messages();
        UUID id = player.getUniqueId();
        long time = fin.totalMillis();
        // If loadBest has not returned yet, previous is 0 and any time counts as a best here. The
        // Lua script in storage still writes only an improvement.
        long previous = bestCache.getOrDefault(id, 0L);
        boolean personalBest = ParkourRun.isPersonalBest(previous, time);
        if (personalBest) {
            // The cache is updated at once on the main thread, so actionbar and hotbar show the
            // new best before the async write completes.
            bestCache.put(id, time);
            Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
                try {
                    bests.save(id, time);
                } catch (RuntimeException e) {
                    plugin.getLogger().warning("Could not save the parkour best of "
                            + player.getName() + ": " + e.getMessage());
                }
            });
        }

        Component title = msg.line("parkour.finish-title");
        Component sub = msg.line(personalBest ? "parkour.finish-subtitle-best" : "parkour.finish-subtitle",
                Placeholder.unparsed("time", TimeFormat.stopwatch(time)));
        player.showTitle(Title.title(title, sub));
        player.sendMessage(msg.chat("parkour.finish",
                Placeholder.unparsed("time", TimeFormat.stopwatch(time)),
                Placeholder.unparsed("count", String.valueOf(run.falls()))));
        // The comparison line is sent only when an earlier best existed.
        if (personalBest && previous > 0) {
            player.sendMessage(msg.chat("parkour.new-best",
                    Placeholder.unparsed("best", TimeFormat.stopwatch(previous))));
        }
        Ui.success(player);
        celebrate(player);
        hotbarRefresh.accept(player);

        // 160 ticks is about 8 seconds at 20 TPS. The player is returned only if this same run is
        // still stored. A restart or leave in between replaces or removes it, and then nobody gets
        // pulled back.
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            ParkourRun current = runs.get(id);
            if (current == run && player.isOnline()) {
                leave(player, true, null);
            }
        }, RETURN_DELAY_TICKS);
    }

    /** Two small firework bursts at the finish. */
    private void celebrate(Player player) {
        Location at = player.getLocation();
        for (int i = 0; i < 2; i++) {
            Firework fw = at.getWorld().spawn(at.clone().add(0, 1, 0), Firework.class);
            FireworkMeta meta = fw.getFireworkMeta();
            meta.addEffect(FireworkEffect.builder()
                    .with(FireworkEffect.Type.BURST)
                    .withColor(Color.fromRGB(0xFF7A1A), Color.fromRGB(0xFFD23F))
                    .withFade(Color.fromRGB(0xF3EAD8))
                    .build());
            // Power 0 with an immediate detonate bursts the firework at the player's head instead
            // of letting it fly.
            meta.setPower(0);
            fw.setFireworkMeta(meta);
            fw.detonate(); // burst right away
        }
    }

    /** Quick timer: actionbar for run players and the overall time limit. */
    private void tick() {
        // Iterates a copy because leave and remove change runs during the loop.
        for (Map.Entry<UUID, ParkourRun> e : List.copyOf(runs.entrySet())) {
            Player p = Bukkit.getPlayer(e.getKey());
            // Players who went offline without forget are dropped here.
            if (p == null) {
                runs.remove(e.getKey());
                continue;
            }
            ParkourRun run = e.getValue();
            // Finished runs are exempt, so the time limit never cuts into the return delay.
            // maxMinutes 10 gives a limit of 600000 ms.
            if (!run.finished() && run.elapsedMillis() > settings.config().parkour().maxMinutes() * 60_000L) {
                leave(p, true, "parkour.cancelled-time");
                continue;
            }
            long best = bestOf(p.getUniqueId());
            // A finished run shows the done actionbar with its frozen time until the player is
            // returned.
            p.sendActionBar(settings.messages().line(
                    run.finished() ? "parkour.actionbar-done" : "parkour.actionbar",
                    Placeholder.unparsed("time", TimeFormat.stopwatch(run.elapsedMillis())),
                    Placeholder.unparsed("checkpoint", String.valueOf(run.checkpointsReached())),
                    Placeholder.unparsed("total", String.valueOf(run.checkpointsTotal())),
                    Placeholder.unparsed("best", best > 0 ? TimeFormat.stopwatch(best) : "-")));
        }
    }

    /**
     * Top list of the personal bests — read asynchronously, output on the main thread.
     */
    public void showTop(Player player, int limit, Function<UUID, String> names) {
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            List<Map.Entry<UUID, Long>> top;
            try {
                // This storage read runs off the main thread; player output is scheduled back with
                // runTask.
                top = bests.top(limit);
            } catch (RuntimeException e) {
                // A storage failure is reported to the player with the "queue.offline" message.
                Bukkit.getScheduler().runTask(plugin,
                        () -> player.sendMessage(settings.messages().chat("queue.offline")));
                return;
            }
            Bukkit.getScheduler().runTask(plugin, () -> {
                MessageBook msg = settings.messages();
                player.sendMessage(msg.chat("parkour.top-header"));
                // The header is always sent; an empty list adds one empty line after it.
                if (top.isEmpty()) {
                    player.sendMessage(msg.line("parkour.top-empty"));
                }
                int rank = 1;
                for (Map.Entry<UUID, Long> entry : top) {
                    player.sendMessage(msg.line("parkour.top-row",
                            Placeholder.unparsed("rank", String.valueOf(rank++)),
                            Placeholder.unparsed("player", names.apply(entry.getKey())),
                            Placeholder.unparsed("time", TimeFormat.stopwatch(entry.getValue()))));
                }
            });
        });
    }

    /** Location on the platform, looking towards the next target. */
    private Location locationOn(Vec3i platform, Vec3i lookAt) {
        // The +0.5 offsets center the player on the block; y+1 is its top face.
        double x = platform.x() + 0.5;
        double z = platform.z() + 0.5;
        // Minecraft yaw 0 faces +z and grows clockwise, hence atan2(-dx, dz). A target straight
        // along +x gives -90 degrees.
        float yaw = (float) Math.toDegrees(Math.atan2(-(lookAt.x() + 0.5 - x), lookAt.z() + 0.5 - z));
        return new Location(world.get(), x, platform.y() + 1, z, yaw, 0);
    }

    /** The target that the player should jump towards next. */
    private Vec3i nextTarget(ParkourRun run) {
        // Equals the run's next index while it runs. After the last checkpoint this yields the
        // finish.
        int idx = run.lastCheckpoint() + 1;
        return course.target(idx);
    }
}
