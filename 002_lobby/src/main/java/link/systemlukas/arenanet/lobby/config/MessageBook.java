/*
 * Holds every chat and display text as MiniMessage source lines keyed by dotted path, and renders
 * them as Adventure components on request. load overlays user texts on the bundled defaults,
 * keeping a user text only when its key exists in the defaults and firstProblem finds nothing
 * wrong in its lines. firstProblem parses each line with known placeholders that insert fixed
 * text, then looks for tag-like text left over. expandTabs runs before every parse, replacing a
 * tab tag with spaces sized by TextWidth.
 */
package link.systemlukas.arenanet.lobby.config;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import link.systemlukas.arenanet.lobby.util.TextWidth;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.minimessage.tag.Tag;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

public final class MessageBook {

    private static final MiniMessage MM = MiniMessage.miniMessage();
    /**
     * Dotted key to its lines; immutable once built by load.
     */
    private final Map<String, List<String>> texts;

    public record Loaded(MessageBook book, List<String> errors) {
    }

    private MessageBook(Map<String, List<String>> texts) {
        this.texts = texts;
    }

    public static Loaded load(Map<String, List<String>> defaults, Map<String, List<String>> custom) {
        List<String> errors = new ArrayList<>();
        // Starting from a copy of the defaults means keys missing from the user file keep their
        // bundled text.
        Map<String, List<String>> merged = new HashMap<>(defaults);
        for (Map.Entry<String, List<String>> e : custom.entrySet()) {
            if (!defaults.containsKey(e.getKey())) {
                errors.add("messages.yml: unknown key '" + e.getKey() + "' (ignored)");
                continue;
            }
            String problem = firstProblem(e.getValue());
            if (problem != null) {
                errors.add("messages.yml: '" + e.getKey() + "' is not valid MiniMessage ("
                        + problem + "), using the default");
                continue;
            }
            merged.put(e.getKey(), e.getValue());
        }
        // A rejected user text is reported and its default stays in place, so the book always
        // holds every default key.
        return new Loaded(new MessageBook(Map.copyOf(merged)), errors);
    }

    public static List<String> validate(Map<String, List<String>> all) {
        List<String> bad = new ArrayList<>();
        for (Map.Entry<String, List<String>> e : all.entrySet()) {
            String p = firstProblem(e.getValue());
            if (p != null) {
                bad.add(e.getKey() + ": " + p);
            }
        }
        return bad;
    }

    /**
     * Names accepted as placeholders during validation; a message using a tag that is neither
     * listed here nor known to MiniMessage fails validation.
     */
    public static final Set<String> PLACEHOLDERS = Set.of(
            "player", "mode", "players", "count", "max", "time", "best", "rank", "elo",
            "wait", "queued", "searching", "season", "name", "day", "streak", "state",
            "leader", "size", "page", "pages", "checkpoint", "total", "cooldown",
            "version", "reason", "target", "errors", "label", "ago", "delta",
            "in_match", "arenas", "online", "cosmetic", "category", "blurb", "value");

    /**
     * Each listed placeholder inserts fixed text during validation, and rankcolor is accepted as a
     * styling tag, so valid messages leave no tag text behind.
     */
    private static final TagResolver KNOWN = TagResolver.resolver(
            TagResolver.resolver(PLACEHOLDERS, (args, ctx) -> Tag.selfClosingInserting(Component.text("x"))),
            Placeholder.styling("rankcolor", NamedTextColor.WHITE));

    /**
     * Matches leftover text shaped like a tag: it opens with #, /, a letter or underscore and
     * contains no spaces, so plain text such as a < b is not flagged.
     */
    private static final Pattern LEFTOVER_TAG = Pattern.compile("<[#/a-zA-Z_][^<>\\s]*>");

    public static final int TAB_PX = 86;

    private static String firstProblem(List<String> lines) {
        for (String line : lines) {
            try {
                Component c = MM.deserialize(expandTabs(line), KNOWN);
                String plain = PlainTextComponentSerializer.plainText().serialize(c);
                Matcher m = LEFTOVER_TAG.matcher(plain);
                // MiniMessage keeps unrecognised tags as literal text, so a typo such as <plaeyr>
                // surfaces here in the plain output.
                if (m.find()) {
                    return "unknown tag " + m.group();
                }
            } catch (RuntimeException ex) {
                // Only the first line of a parser error is kept, so each error stays a one-line
                // entry.
                return ex.getMessage() == null ? ex.toString()
                        : ex.getMessage().lines().findFirst().orElse("invalid");
            }
        }
        return null;
    }

    public boolean has(String key) {
        return texts.containsKey(key);
    }

    public String raw(String key) {
        List<String> v = texts.get(key);
        // A missing key or an empty list renders the key itself, and only the first line is used.
        return v == null || v.isEmpty() ? key : v.get(0);
    }

    /**
     * The column is optional and must be two or three digits; <tab:5> does not match and is then
     * flagged as an unknown tag.
     */
    private static final Pattern TAB =
            Pattern.compile("<tab(?::(\\d{2,3}))?>");
    private static final Pattern ANY_TAG = Pattern.compile("<[^<>]*>");

    /**
     * Only the first tab tag is expanded. Tags before it are stripped before measuring, so
     * placeholder values count as zero width.
     */
    static String expandTabs(String s) {
        Matcher m = TAB.matcher(s);
        if (!m.find()) {
            return s;
        }
        int column = m.group(1) == null ? TAB_PX : Integer.parseInt(m.group(1));
        String before = ANY_TAG.matcher(s.substring(0, m.start())).replaceAll("");
        // e.g. a prefix 50px wide with the default column 86 leaves 36px, giving (36+2)/4 = 9
        // spaces; a prefix wider than the column still gets one space.
        int missing = column - TextWidth.px(before);
        // rounds the pixel gap to whole 4px spaces, at least one
        int spaces = Math.max(1, (missing + 2) / 4);
        return s.substring(0, m.start()) + " ".repeat(spaces) + s.substring(m.end());
    }

    /**
     * Only the resolvers passed in are used; a placeholder the caller omits stays in the output as
     * literal tag text.
     */
    public Component line(String key, TagResolver... resolvers) {
        return MM.deserialize(expandTabs(raw(key)), TagResolver.resolver(resolvers));
    }


    /**
     * Unlike raw, a missing key gives one component showing the key, while an empty list gives no
     * components.
     */
    public List<Component> lines(String key, TagResolver... resolvers) {
        List<String> v = texts.get(key);
        if (v == null) {
            return List.of(Component.text(key));
        }
        TagResolver r = TagResolver.resolver(resolvers);
        List<Component> out = new ArrayList<>(v.size());
        for (String s : v) {
            out.add(MM.deserialize(expandTabs(s), r));
        }
        return out;
    }

    /**
     * Prepends the prefix message, which follows the same missing-key fallback as any other key.
     */
    public Component chat(String key, TagResolver... resolvers) {
        return line("prefix").append(line(key, resolvers));
    }

    public int size() {
        return texts.size();
    }
}
