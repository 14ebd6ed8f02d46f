// Stand-in: the StreakRewards plugin, one claim a UTC day per player with a streak, firing RewardClaimEvent.
package link.systemlukas.streakrewards;

import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import link.systemlukas.streakrewards.api.RewardClaimEvent;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public final class StreakRewardsPlugin extends JavaPlugin {

    private final Map<UUID, LocalDate> lastClaim = new HashMap<>();
    private final Map<UUID, Integer> streaks = new HashMap<>();

    @Override
    public void onEnable() {
        getCommand("rewards").setExecutor((sender, command, label, args) -> {
            Player target = args.length > 0 ? Bukkit.getServer().getPlayerExact(args[0]) : sender instanceof Player p ? p : null;
            if (target == null) sender.sendMessage(Component.text("Usage: /rewards <online player>"));
            else claim(sender, target);
            return true;
        });
    }

    private void claim(CommandSender sender, Player player) {
        if (!player.hasPermission("streakrewards.use")) {
            sender.sendMessage(Component.text(player.getName() + " cannot claim a daily reward now."));
            return;
        }
        LocalDate today = LocalDate.now(ZoneOffset.UTC);
        LocalDate last = lastClaim.get(player.getUniqueId());
        if (today.equals(last)) {
            sender.sendMessage(Component.text(player.getName() + " already claimed today's reward."));
            return;
        }
        int streak = today.minusDays(1).equals(last) ? streaks.getOrDefault(player.getUniqueId(), 0) + 1 : 1;
        RewardClaimEvent event = new RewardClaimEvent(player, (streak - 1) % 7 + 1, streak);
        Bukkit.getPluginManager().callEvent(event);
        if (event.isCancelled()) return;
        lastClaim.put(player.getUniqueId(), today);
        streaks.put(player.getUniqueId(), streak);
        Component done = Component.text(player.getName() + " claimed the daily reward: day "
                + event.getDay() + ", streak " + streak + ".");
        sender.sendMessage(done);
        if (sender != player) player.sendMessage(done);
    }
}
