package link.systemlukas.arenanet.lobby.leaderboard;

import org.bukkit.Material;

/** The icon of each mode, in the colour of the mode's team in the lobby. */
public final class ModeStyle {

    private ModeStyle() {
    }

    public static Material icon(String modeId) {
        return switch (modeId) {
            case "duo" -> Material.RED_WOOL;
            case "squad" -> Material.CYAN_WOOL;
            case "clash" -> Material.LIME_WOOL;
            default -> Material.WHITE_WOOL;
        };
    }
}
