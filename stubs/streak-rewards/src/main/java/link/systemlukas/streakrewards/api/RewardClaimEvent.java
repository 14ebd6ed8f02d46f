// Stand-in: the StreakRewards claim event, with the day of the reward cycle and the streak; cancellable.
package link.systemlukas.streakrewards.api;

import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerEvent;

public final class RewardClaimEvent extends PlayerEvent {
    private final int day;
    private final int streak;

    public RewardClaimEvent(Player player, int day, int streak) {
        super(player);
        this.day = day;
        this.streak = streak;
    }

    public int getDay() { return day; }

    public int getStreak() { return streak; }
}
