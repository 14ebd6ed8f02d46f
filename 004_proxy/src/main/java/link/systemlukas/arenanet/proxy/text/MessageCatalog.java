package link.systemlukas.arenanet.proxy.text;

import java.util.HashMap;
import java.util.Map;

import link.systemlukas.arenanet.proxy.config.Settings;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

/**
 * The resolved message texts. An immutable snapshot so a reload can swap the whole catalog
 * at once instead of mutating it in place.
 */
public final class MessageCatalog {

    private final Map<String, String> templates;
    private final MiniMessage mini = MiniMessage.miniMessage();

    public MessageCatalog(Map<String, String> templates) {
        // Map.copyOf rejects null keys and values, so every template must be non-null, and later
        // changes to the caller's map do not reach this catalog.
        this.templates = Map.copyOf(templates);
    }

    /**
     * The defaults decide which keys exist; overrides replace the wording of known keys only,
     * any other override key is ignored.
     */
    public static MessageCatalog of(Settings defaults, Settings overrides) {
        var merged = new HashMap<String, String>();
        for (String key : defaults.keys()) {
            merged.put(key, defaults.string(key, ""));
        }
        // A null overrides keeps the defaults unchanged.
        if (overrides != null) {
            for (String key : overrides.keys()) {
                // This check drops every override key that the defaults do not declare.
                if (merged.containsKey(key)) {
                    merged.put(key, overrides.string(key, merged.get(key)));
                }
            }
        }
        return new MessageCatalog(merged);
    }

    public boolean has(String key) {
        return templates.containsKey(key);
    }

    public String template(String key) {
        // A missing key renders as the key text itself, so a mistyped key shows up in chat instead
        // of throwing.
        return templates.getOrDefault(key, key);
    }

    /** {@code messages.prefix + messages.<key>} for a chat message, resolved in one step so a
     * prefix can use any tag the message itself may. */
    public Component chat(String key, String... pairs) {
        // The prefix and message are joined before parsing, so a tag the prefix leaves open also
        // styles the message.
        return mini.deserialize(template("prefix") + template(key), resolver(pairs));
    }

    /** {@code messages.<key>} with no prefix. */
    public Component plain(String key, String... pairs) {
        return mini.deserialize(template(key), resolver(pairs));
    }

    /** Renders a raw template string, e.g. a configured MOTD row. */
    public Component render(String template, String... pairs) {
        return mini.deserialize(template, resolver(pairs));
    }

    private static TagResolver resolver(String... pairs) {
        // Arguments alternate name and value; for example ("online", "3") defines one placeholder,
        // and an odd count is a caller error.
        if (pairs.length % 2 != 0) {
            throw new IllegalArgumentException("placeholders come in name/value pairs");
        }
        TagResolver.Builder b = TagResolver.builder();
        for (int i = 0; i < pairs.length; i += 2) {
            // Unparsed placeholders insert the value as literal text, never as MiniMessage tags. A
            // null value inserts nothing.
            b.resolver(Placeholder.unparsed(pairs[i], pairs[i + 1] == null ? "" : pairs[i + 1]));
        }
        return b.build();
    }
}
