package link.systemlukas.arenanet.lobby.leaderboard;

import java.util.ArrayList;
import java.util.List;

import link.systemlukas.arenanet.lobby.config.MessageBook;
import link.systemlukas.arenanet.lobby.util.TimeFormat;
import link.systemlukas.arenanet.protocol.GameMode;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.JoinConfiguration;
import net.kyori.adventure.text.format.TextColor;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;

/** The text of a leaderboard hologram: header, the top rows and how fresh they are. */
public final class LeaderboardFormatter {

    private static final TextColor[] PODIUM = {
            TextColor.color(0xFFD23F), TextColor.color(0xD9D9D9), TextColor.color(0xCD7F32)};
    private static final TextColor OTHER = TextColor.color(0xA89D8B);

    private final MessageBook messages;
    private final int rows;

    public LeaderboardFormatter(MessageBook messages, int rows) {
        this.messages = messages;
        this.rows = rows;
    }

    /** 202611 reads "2026-11"; 0 (no season known) reads "-". */
    public static String formatSeason(int season) {
        return season <= 0 ? "-" : String.format("%d-%02d", season / 100, season % 100);
    }

    /** {@code snap} is null while nothing was loaded; the rows count as stale when failing or three refreshes old. */
    public Component hologram(GameMode mode, RankingView view, LeaderboardSnapshot snap, long ageMillis,
                              boolean failing, int refreshSeconds) {
        Component modeName = messages.line("mode." + mode.id() + ".name");
        List<Component> lines = new ArrayList<>();
        if (snap == null) {
            lines.addAll(messages.lines("hologram.loading", Placeholder.component("mode", modeName)));
            return Component.join(JoinConfiguration.newlines(), lines);
        }
        lines.addAll(messages.lines(view == RankingView.SEASON ? "hologram.header-season" : "hologram.header-peak",
                Placeholder.component("mode", modeName),
                Placeholder.unparsed("season", formatSeason(snap.season()))));
        List<LeaderboardEntry> entries = view == RankingView.SEASON ? snap.seasonTop() : snap.peakTop();
        if (entries.isEmpty()) lines.add(messages.line("hologram.empty"));
        for (LeaderboardEntry e : entries.subList(0, Math.min(rows, entries.size()))) {
            lines.add(messages.line("hologram.row",
                    Placeholder.styling("rankcolor", e.rank() <= 3 ? PODIUM[e.rank() - 1] : OTHER),
                    Placeholder.unparsed("rank", String.valueOf(e.rank())),
                    Placeholder.unparsed("player", e.name() == null ? "?" : e.name()),
                    Placeholder.unparsed("value", String.valueOf(e.value()))));
        }
        boolean stale = failing || ageMillis > refreshSeconds * 3000L;
        lines.add(messages.line(stale ? "hologram.stale" : "hologram.updated",
                Placeholder.unparsed("ago", TimeFormat.clock(ageMillis / 1000))));
        return Component.join(JoinConfiguration.newlines(), lines);
    }
}
