package link.systemlukas.arenanet.lobby.player;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;

import link.systemlukas.arenanet.lobby.config.LobbyConfig;
import link.systemlukas.arenanet.lobby.config.MessageBook;
import link.systemlukas.arenanet.lobby.config.Settings;
import link.systemlukas.arenanet.lobby.data.NetworkSnapshot;
import link.systemlukas.arenanet.lobby.data.QueueTracker;
import link.systemlukas.arenanet.lobby.parkour.ParkourService;
import link.systemlukas.arenanet.lobby.util.TimeFormat;
import link.systemlukas.arenanet.protocol.GameMode;
import link.systemlukas.arenanet.protocol.Messages;

import net.kyori.adventure.bossbar.BossBar;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/** While a player is queued: a boss bar and an action bar with the mode, the time waited and who is searching. */
public final class QueueDisplayService {

    private final Plugin plugin;
    private final Settings settings;
    private final QueueTracker queues;
    private final Supplier<NetworkSnapshot> snapshot;
    private final ParkourService parkour;
    private final Map<UUID, BossBar> bars = new HashMap<>();

    public QueueDisplayService(Plugin plugin, Settings settings, QueueTracker queues,
                               Supplier<NetworkSnapshot> snapshot, ParkourService parkour) {
        this.plugin = plugin;
        this.settings = settings;
        this.queues = queues;
        this.snapshot = snapshot;
        this.parkour = parkour;
    }

    public void start() {
        Bukkit.getScheduler().runTaskTimer(plugin, this::tick, 20L, 20L);
    }

    private void tick() {
        NetworkSnapshot snap = snapshot.get();
        LobbyConfig.Queue cfg = settings.config().queue();
        MessageBook msg = settings.messages();
        for (Player p : Bukkit.getOnlinePlayers()) {
            QueueTracker.Entry entry = queues.current(p.getUniqueId(), snap);
            if (entry == null || !cfg.bossbar()) forget(p);
            if (entry == null) continue;
            GameMode mode = GameMode.find(entry.mode()).orElse(GameMode.DUO);
            Messages.QueueStats stats = snap.queue(mode.id());
            int searching = stats == null ? 0 : stats.players();
            TagResolver[] values = {
                    Placeholder.component("mode", msg.line("mode." + mode.id() + ".name")),
                    Placeholder.unparsed("time", TimeFormat.clock((System.currentTimeMillis() - entry.since()) / 1000)),
                    Placeholder.unparsed("searching", String.valueOf(searching))};
            if (cfg.bossbar()) {
                Component name = msg.line("queue.bossbar", values);
                float progress = Math.min(1f, searching / (float) mode.capacity());
                BossBar bar = bars.get(p.getUniqueId());
                if (bar == null) {
                    bar = BossBar.bossBar(name, progress, BossBar.Color.YELLOW, BossBar.Overlay.PROGRESS);
                    bars.put(p.getUniqueId(), bar);
                    p.showBossBar(bar);
                } else {
                    bar.name(name);
                    bar.progress(progress);
                }
            }
            if (cfg.actionbar() && !parkour.active(p.getUniqueId())) p.sendActionBar(msg.line("queue.actionbar", values));
        }
    }

    public void forget(Player p) {
        BossBar bar = bars.remove(p.getUniqueId());
        if (bar != null) p.hideBossBar(bar);
    }
}
