package link.systemlukas.arenanet.game.rules;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Ranks teams:
 * <ol>
 *   <li>present teams before absent teams,</li>
 *   <li>core-alive teams before fallen teams,</li>
 *   <li>among core-alive teams, the remaining core HP decides,</li>
 *   <li>among fallen teams, the last core to fall ranks highest.</li>
 * </ol>
 */
public final class Placement {

    /** Core HP within this many points counts as tied. */
    private static final double EPS = 1e-6;

    private Placement() {
    }

    // Lower compare result means a better rank.
    private static int compare(TeamState a, TeamState b) {
        if (a.absent() != b.absent()) {
            return a.absent() ? 1 : -1;
        }
        if (a.coreAlive() != b.coreAlive()) {
            return a.coreAlive() ? -1 : 1;
        }
        if (a.coreAlive()) {
            // Alive cores within EPS of each other rank as tied and share a place.
            if (Math.abs(a.coreHp() - b.coreHp()) < EPS) {
                return 0;
            }
            return a.coreHp() > b.coreHp() ? -1 : 1;
        }
        // Both fallen: the longer-standing team ranks higher.
        return Long.compare(b.coreFallenAtMs(), a.coreFallenAtMs());
    }

    /** 1-based placement; ties share a place. */
    public static Map<Integer, Integer> rank(List<TeamState> teams) {
        List<TeamState> sorted = new ArrayList<>(teams);
        // Sorting by team index after the rank keeps teams that compare as tied in a fixed order.
        sorted.sort(Comparator.comparing((TeamState t) -> t, Placement::compare)
                .thenComparingInt(TeamState::team));

        Map<Integer, Integer> out = new LinkedHashMap<>();
        for (int i = 0; i < sorted.size(); i++) {
            // After a tie the next team still takes its list position, so places skip. Core HP of
            // 50, 50 and 20 gives places 1, 1, 3.
            int place = i + 1;
            // A team tied with the previous entry takes its place.
            if (i > 0 && compare(sorted.get(i - 1), sorted.get(i)) == 0) {
                place = out.get(sorted.get(i - 1).team());
            }
            out.put(sorted.get(i).team(), place);
        }
        return out;
    }
}
