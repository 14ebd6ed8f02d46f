package link.systemlukas.arenanet.lobby.gate;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import link.systemlukas.arenanet.lobby.config.LobbyConfig;
import link.systemlukas.arenanet.lobby.config.Settings;
import link.systemlukas.arenanet.protocol.Messages;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerEvent;
import org.bukkit.permissions.PermissionAttachment;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * The daily-reward side of the gate: denying the configured gated permissions until a player has played a match, and publishing StreakRewards
 * claims through the given publisher.
 *
 * <p>The hook subscribes to the configured StreakRewards claim event, a {@link org.bukkit.event.player.PlayerEvent} whose {@code getDay} and
 * {@code getStreak} accessors it calls reflectively, so the lobby jar never needs a StreakRewards type on its compile classpath. The hook sets
 * the gated permissions to false on locked players and unsets them again on unlock. An absent StreakRewards turns the gate off, and an event
 * that cannot be hooked is only logged.
 */
public final class StreakRewardsHook {

	private final JavaPlugin plugin;
	private final Settings settings;
	private final DailyRewardGate gate;
	private final Consumer<Messages.RewardClaimed> publisher;
	private final BiConsumer<Player, Boolean> onTransition;
	/**
	 * One attachment per online player, created on first apply and dropped in remove.
	 */
	private final Map<UUID, PermissionAttachment> attachments = new HashMap<>();
	/**
	 * The last lock state applied per player. An absent value means no earlier apply, so the first
	 * apply never fires the unlock transition.
	 */
	private final Map<UUID, Boolean> lockedNow = new HashMap<>();
	private volatile boolean present;
	private Method papiSet;

	/**
	 * Builds the hook around the gate it reads, the publisher claims go through, and {@code onTransition} to fire when a player crosses
	 * from locked to unlocked.
	 */
	public StreakRewardsHook(
			JavaPlugin plugin,
			Settings settings,
			DailyRewardGate gate,
			Consumer<Messages.RewardClaimed> publisher,
			BiConsumer<Player, Boolean> onTransition
	) {
		this.plugin = plugin;
		this.settings = settings;
		this.gate = gate;
		this.publisher = publisher;
		this.onTransition = onTransition;
	}

	/** Whether the daily-reward feature is live (enabled in config AND StreakRewards found at registration). */
	public boolean active() {
		return present && settings.config().dailyReward().enabled();
	}

	/** Subscribes to the StreakRewards claim event and looks up PlaceholderAPI. Absent StreakRewards turns the feature off with a log line. */
	@SuppressWarnings("unchecked")
	public void register() {
		LobbyConfig.DailyReward cfg = settings.config().dailyReward();
		Plugin sr = Bukkit.getPluginManager().getPlugin(cfg.pluginName());
		// An installed but disabled StreakRewards counts as absent, just like a missing one or a
		// disabled feature.
		present = cfg.enabled() && sr != null && sr.isEnabled();
		if (present) {
			try {
				// Resolved through the StreakRewards class loader so the event class comes from
				// that jar, not the lobby's classpath.
				Class<?> raw = Class.forName(cfg.eventClass(), true, sr.getClass().getClassLoader());
				// The executor casts to PlayerEvent, and this check is what backs that cast.
				if (!(Event.class.isAssignableFrom(raw) && PlayerEvent.class.isAssignableFrom(raw)))
					throw new ClassCastException(cfg.eventClass() + " is not a player event");
				Class<? extends Event> eventClass = (Class<? extends Event>) raw;
				// Both accessors are looked up once here. A missing one throws
				// NoSuchMethodException into the outer catch, so no listener is registered.
				Method day = raw.getMethod("getDay");
				Method streak = raw.getMethod("getStreak");
				// The empty Listener only anchors the registration. MONITOR with ignoreCancelled
				// true publishes only claims that no other handler cancelled.
				Bukkit.getPluginManager().registerEvent(eventClass, new Listener() {}, EventPriority.MONITOR, (listener, event) -> {
					// The reflective invokes below need an instance of eventClass, so any other
					// event is ignored.
					if (!eventClass.isInstance(event)) return;
					try {
						Player p = ((PlayerEvent) event).getPlayer();
						// Going through Number accepts any numeric return type of the accessors.
						int d = ((Number) day.invoke(event)).intValue();
						int s = ((Number) streak.invoke(event)).intValue();
						publisher.accept(new Messages.RewardClaimed(p.getUniqueId(), p.getName(), d, s));
					} catch (ReflectiveOperationException | RuntimeException ex) {
						plugin.getLogger().warning("Could not read a StreakRewards claim event: " + ex.getMessage());
					}
				}, plugin, true);
				plugin.getLogger().info("Hooked StreakRewards " + sr.getPluginMeta().getVersion() + ": daily reward unlocks after a match.");
			} catch (ReflectiveOperationException | RuntimeException e) {
				plugin.getLogger().warning("StreakRewards is installed but its event " + cfg.eventClass() + " could not be hooked (" + e
						+ "). Claims will not be published.");
			}
		} else {
			plugin.getLogger().info("StreakRewards not found, the daily reward gate is off.");
			// Returning here leaves papiSet null, so placeholders stay unavailable.
			return;
		}
		Plugin papi = Bukkit.getPluginManager().getPlugin("PlaceholderAPI");
		if (papi != null && papi.isEnabled()) {
			try {
				Class<?> api = Class.forName("me.clip.placeholderapi.PlaceholderAPI", true, papi.getClass().getClassLoader());
				// setPlaceholders is static, which is why it is invoked below with a null
				// receiver.
				papiSet = api.getMethod("setPlaceholders", OfflinePlayer.class, String.class);
			} catch (ReflectiveOperationException e) {
				plugin.getLogger().warning("PlaceholderAPI is installed but its API could not be used: " + e);
			}
		}
	}

	/** Whether PlaceholderAPI expressions can be resolved (the feature is active and the PlaceholderAPI hook loaded). */
	public boolean placeholdersAvailable() {
		return active() && papiSet != null;
	}

	/** Resolves a PlaceholderAPI expression for {@code player}; empty when unavailable or on failure. */
	public String placeholder(Player player, String text) {
		if (!placeholdersAvailable()) return "";
		try {
			// String.valueOf turns a null result into the text "null", not an empty string.
			return String.valueOf(papiSet.invoke(null, player, text));
		} catch (ReflectiveOperationException | RuntimeException e) {
			return "";
		}
	}

	/**
	 * Whether the player's reward is still gated: open once a match today is known; an unknown state counts as locked
	 * unless fail-open is configured.
	 */
	public boolean locked(UUID player) {
		DailyRewardGate.State s = gate.state(player);
		if (s == DailyRewardGate.State.UNLOCKED) return false;
		// LOCKED gives true. UNKNOWN gives true unless failOpen is set, in which case it falls
		// through to false.
		if (s != DailyRewardGate.State.UNKNOWN || !settings.config().dailyReward().failOpen()) return true;
		return false;
	}

	/** Denies or unsets every configured gated permission on {@code player} to match its lock state, firing the unlock transition. */
	public void apply(Player player) {
		// When the feature is off, the attachment and cached state are dropped so no permission
		// stays denied.
		if (!active()) {
			remove(player);
			return;
		}
		UUID id = player.getUniqueId();
		boolean locked = locked(id);
		PermissionAttachment att = attachments.computeIfAbsent(id, k -> player.addAttachment(plugin));
		for (String perm : settings.config().dailyReward().gatedPermissions()) {
			if (locked) {
				att.setPermission(perm, false);
			} else {
				// Unsetting, rather than setting true, lets the permission fall back to whatever
				// other sources grant.
				att.unsetPermission(perm);
			}
		}
		Boolean before = lockedNow.put(id, locked);
		// Fires only on a locked-to-unlocked edge seen across two applies, and always passes true.
		if (before != null && before && !locked) {
			onTransition.accept(player, true);
		}
	}

	/** Re-applies every online player's daily lock. */
	public void applyAll() {
		for (Player p : Bukkit.getOnlinePlayers()) apply(p);
	}

	/** Drops the player's attachment and cached state. */
	public void remove(Player player) {
		// Both maps are cleared before detaching, so a failed detach still leaves no cached state
		// behind.
		PermissionAttachment att = attachments.remove(player.getUniqueId());
		lockedNow.remove(player.getUniqueId());
		if (att != null) try {
			player.removeAttachment(att);
		} catch (IllegalArgumentException e) {
			// Already removed.
		}
	}
}
