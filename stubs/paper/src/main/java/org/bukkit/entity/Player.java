// Stand-in: a simulated player. What it is sent is printed as "[NAME] text" and kept for `look`.
package org.bukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.bossbar.BossBar;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.title.Title;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.command.CommandSender;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.scoreboard.Scoreboard;

import link.systemlukas.arenanet.stub.paper.Text;

public class Player extends HumanEntity implements CommandSender, org.bukkit.OfflinePlayer {
    private final List<String> received = new ArrayList<>();
    private final Set<BossBar> bossBars = new LinkedHashSet<>();
    private final List<org.bukkit.permissions.PermissionAttachment> attachments = new ArrayList<>();
    private int level;
    private float exp;
    private boolean online = true;
    private Scoreboard scoreboard;
    private int foodLevel = 20;
    private float saturation = 5;
    private boolean allowFlight;
    private boolean flying;
    private Component listName;
    private Component tabHeader = Component.empty();
    private Component tabFooter = Component.empty();
    private long ticks;

    public Player(String name, Location at) {
        super(at, offlineId(name), name);
        scoreboard = Bukkit.getScoreboardManager().getMainScoreboard();
    }

    /** The offline-mode id of a name, so one name is one player across the proxy and the servers. */
    public static UUID offlineId(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    public boolean isOnline() { return online; }

    public void setOnline(boolean b) { online = b; }

    public boolean isOp() { return Bukkit.getServer().ops().contains(getUniqueId()); }

    /** A value set by an attachment (the latest first) wins over the defaults and op. */
    @Override
    public boolean hasPermission(String node) {
        for (int i = attachments.size() - 1; i >= 0; i--) {
            Boolean set = attachments.get(i).getPermissions().get(node);
            if (set != null) return set;
        }
        return Bukkit.getPluginManager().permitted(node, isOp());
    }

    public org.bukkit.permissions.PermissionAttachment addAttachment(org.bukkit.plugin.Plugin plugin) {
        org.bukkit.permissions.PermissionAttachment a = new org.bukkit.permissions.PermissionAttachment(plugin);
        attachments.add(a);
        return a;
    }

    public void removeAttachment(org.bukkit.permissions.PermissionAttachment a) {
        if (!attachments.remove(a)) throw new IllegalArgumentException("Given attachment is not part of " + getName());
    }

    public boolean performCommand(String command) { return Bukkit.getServer().dispatchCommand(this, command); }

    public com.destroystokyo.paper.profile.PlayerProfile getPlayerProfile() {
        return new com.destroystokyo.paper.profile.PlayerProfile(getUniqueId(), getName());
    }

    public void setLevel(int l) { level = l; }

    public void setExp(float e) {
        if (e < 0 || e > 1) throw new IllegalArgumentException("Experience progress must be between 0.0 and 1.0 (" + e + ")");
        exp = e;
    }

    // --- what the player is shown -----------------------------------------------------------

    private synchronized void receive(String kind, Component c) {
        String line = kind + Text.plain(c);
        received.add(line);
        System.out.println("[" + getName() + "] " + line);
    }

    /** Titles, action bars and chat received since the last call. */
    public synchronized List<String> drainReceived() {
        List<String> out = new ArrayList<>(received);
        received.clear();
        return out;
    }

    @Override
    public void sendMessage(Component message) { receive("", message); }

    @Override
    public void sendActionBar(Component message) { receive("action bar: ", message); }

    @Override
    public void showTitle(Title title) {
        receive("title: ", title.title().append(Component.text(" / ")).append(title.subtitle()));
    }

    /**
     * This does nothing here, and a title already recorded by showTitle stays in the received
     * list; Paper clears the title on the client.
     */
    @Override
    public void clearTitle() {
    }

    @Override
    public void showBossBar(BossBar bar) { bossBars.add(bar); }

    @Override
    public void hideBossBar(BossBar bar) { bossBars.remove(bar); }

    public Set<BossBar> bossBars() { return Set.copyOf(bossBars); }

    @Override
    public void sendPlayerListHeaderAndFooter(Component header, Component footer) {
        tabHeader = header;
        tabFooter = footer;
    }

    public Component playerListHeader() { return tabHeader; }

    public Component playerListFooter() { return tabFooter; }

    public void playerListName(Component name) { listName = name; }

    // No client hears sounds.
    public void playSound(Location at, String sound, float volume, float pitch) {
    }

    /**
     * This is empty here; Paper resends the inventory to the client.
     */
    public void updateInventory() {
    }

    public Scoreboard getScoreboard() { return scoreboard; }

    public void setScoreboard(Scoreboard board) { scoreboard = board; }

    public int getFoodLevel() { return foodLevel; }

    public void setFoodLevel(int level) { foodLevel = level; }

    public void setSaturation(float s) { saturation = s; }

    public boolean getAllowFlight() { return allowFlight; }

    public void setAllowFlight(boolean b) {
        allowFlight = b;
        if (!b) flying = false;
    }

    public boolean isFlying() { return flying; }

    public void setFlying(boolean b) {
        if (b && !allowFlight) throw new IllegalArgumentException("Cannot make player fly if getAllowFlight() is false");
        flying = b;
    }

    /** Below the world's floor the void hurts every half second. */
    @Override
    public void tick() {
        super.tick();
        if (++ticks % 10 == 0 && getLocation().getY() < getWorld().getMinHeight() - 64) {
            // Only the event is called, and health stays as it is even when no handler cancels it;
            // Paper applies the damage.
            Bukkit.getPluginManager().callEvent(new EntityDamageEvent(this, EntityDamageEvent.DamageCause.VOID, 4));
        }
    }
}
