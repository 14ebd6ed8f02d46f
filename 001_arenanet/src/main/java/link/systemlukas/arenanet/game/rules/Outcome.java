package link.systemlukas.arenanet.game.rules;

import java.util.List;
import java.util.Map;

/**
 * The result of a finished match and the full placement it implies.
 *
 * @param winnerTeam team index that wins the match, or -1 when the match
 *                   ends in a draw
 * @param reason     one of {@link #CORE} (a core fell), {@link #ZONE} (a
 *                   core fell to the safe zone), {@link #TIME}
 *                   (time ran out with several teams standing),
 *                   {@link #FORFEIT} (only one team left)
 * @param placement  team index to 1-based place; ascending place is
 *                   ranking order, and tied teams share a place
 */
public record Outcome(int winnerTeam, String reason, Map<Integer, Integer> placement) {

    public static final String CORE = "core";
    public static final String ZONE = "zone";
    public static final String TIME = "time";
    public static final String FORFEIT = "forfeit";

    public boolean draw() {
        // Any negative winner index means a draw, not just -1.
        return winnerTeam < 0;
    }

    /** Team indices in ranking order, best first. */
    public List<Integer> order() {
        // Sorts by place, then by team index among ties, so the order is deterministic. For
        // example, {2:1, 0:2, 1:2} gives [2, 0, 1].
        return placement.entrySet().stream()
                .sorted(Map.Entry.<Integer, Integer>comparingByValue()
                        .thenComparing(Map.Entry.comparingByKey()))
                .map(Map.Entry::getKey)
                .toList();
    }
}
