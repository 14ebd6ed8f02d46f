package link.systemlukas.arenanet.proxy.text;

import java.util.ArrayList;
import java.util.List;

import link.systemlukas.arenanet.proxy.config.ProxyConfig;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

/**
 * The server list (MOTD) text: two description lines, the second swapped for its maintenance
 * variant while maintenance is on, plus the hover rows with an extra "Maintenance" row then.
 */
public final class Motd {

    /**
     * The counters shown in the server list; freeArenas is exposed to templates as <free>.
     */
    public record Numbers(int online, int queued, int matches, int freeArenas, boolean maintenance) {}

    /** Legacy serializer for the hover rows, writing hex colours in the repeated-character {@code x} format. */
    private static final LegacyComponentSerializer LEGACY = LegacyComponentSerializer.builder()
            .hexColors().useUnusualXRepeatedCharacterHexFormat().build();

    private final Texts texts;

    public Motd(Texts texts) {
        this.texts = texts;
    }

    public Component description(ProxyConfig.Motd cfg, Numbers n) {
        // Built once and shared by both lines, so they always show the same numbers.
        var pairs = placeholders(n);
        // Only the second line changes during maintenance; line one is always cfg.line1().
        String second = n.maintenance() ? cfg.maintenanceLine2() : cfg.line2();
        return texts.render(cfg.line1(), pairs)
                .append(Component.newline())
                .append(texts.render(second, pairs));
    }

    /** One legacy-formatted string per hover row. */
    public List<String> hover(ProxyConfig.Motd cfg, Numbers n) {
        var pairs = placeholders(n);
        var out = new ArrayList<String>();
        for (String line : cfg.hover()) {
            out.add(LEGACY.serialize(texts.render(line, pairs)));
        }
        if (n.maintenance()) {
            // This row's text and colour are fixed here and not read from the catalog or config.
            out.add(LEGACY.serialize(texts.render("<#ef5350>Maintenance")));
        }
        return out;
    }

    private static String[] placeholders(Numbers n) {
        // Names map to MiniMessage tags; for example, online = 42 makes <online> render as 42.
        return new String[]{
                "online", Integer.toString(n.online()),
                "queued", Integer.toString(n.queued()),
                "matches", Integer.toString(n.matches()),
                "free", Integer.toString(n.freeArenas())};
    }
}
