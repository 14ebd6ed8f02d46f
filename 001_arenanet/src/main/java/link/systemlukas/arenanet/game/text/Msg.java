package link.systemlukas.arenanet.game.text;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

import link.systemlukas.arenanet.game.model.TeamColor;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.TextColor;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * All plugin text, resolved from {@code messages.yml} and parsed with MiniMessage. Send {@link
 * Component}s only — never legacy section-sign strings. Runtime values (names, numbers) always enter
 * as {@code Placeholder.unparsed} or through the helpers below, so a name containing {@code <} can
 * never be parsed as a tag.
 */
public final class Msg {

    // Palette.
    public static final String PAPER = "#f3ead8";
    public static final String MUTED = "#a89d8b";
    public static final String SIGNAL = "#ff7a1a";
    public static final String NUMBER = "#ffd23f";
    public static final String BAD = "#ef5350";
    public static final String OK = "#6fcf97";

    private static final MiniMessage MM = MiniMessage.miniMessage();

    private final JavaPlugin plugin;
    /**
     * Each missing key is logged once per instance. reload() does not clear this set, so a key
     * that is still missing after a reload is not logged again.
     */
    private final Set<String> warned = new HashSet<>();
    private YamlConfiguration messages = new YamlConfiguration();

    public Msg(final JavaPlugin plugin) {
        this.plugin = plugin;
        reload();
    }

    /** (Re)reads {@code messages.yml} from the data folder, layered over the bundled defaults. */
    public void reload() {
        final File file = new File(plugin.getDataFolder(), "messages.yml");
        if (!file.exists()) {
            // Copies the bundled file only when none exists. false means an edited file on disk is
            // never overwritten.
            plugin.saveResource("messages.yml", false);
        }
        final YamlConfiguration loaded = YamlConfiguration.loadConfiguration(file);
        try (InputStream in = plugin.getResource("messages.yml")) {
            if (in != null) {
                // With the bundled copy as defaults, getString falls back to the bundled text for
                // any key the file on disk lacks.
                loaded.setDefaults(YamlConfiguration.loadConfiguration(new InputStreamReader(in, StandardCharsets.UTF_8)));
            }
        } catch (IOException e) {
            plugin.getLogger().warning("Could not read the bundled messages.yml: " + e.getMessage());
        }
        // Assigned only after defaults are attached, so raw() never reads a configuration without
        // its fallbacks.
        this.messages = loaded;
    }

    /** The raw MiniMessage source for a key; logs a visible marker once for a missing key. */
    public String raw(final String key) {
        final String v = messages.getString(key);
        if (v == null) {
            if (warned.add(key)) {
                plugin.getLogger().warning("messages.yml has no key '" + key + "'");
            }
            // Returns a red "[key]" marker instead of null, so missing text shows in game rather
            // than as a blank.
            return "<red>[" + key + "]</red>";
        }
        return v;
    }

    /** A message without the prefix. */
    public Component plain(final String key, final TagResolver... resolvers) {
        return MM.deserialize(raw(key), resolvers);
    }

    /** A chat line: prefix + parsed message. */
    public Component chat(final String key, final TagResolver... resolvers) {
        // Prefix and message are joined before parsing. A tag left open in the prefix carries into
        // the message, and the resolvers apply to both parts.
        return MM.deserialize(raw("prefix") + raw(key), resolvers);
    }

    /** Sends a chat line to an audience. */
    public void send(final Audience to, final String key, final TagResolver... resolvers) {
        to.sendMessage(chat(key, resolvers));
    }

    /** Parses an arbitrary MiniMessage string with the given resolvers. */
    public static Component parse(final String miniMessage, final TagResolver... resolvers) {
        return MM.deserialize(miniMessage, resolvers);
    }

    // --- resolver helpers --------------------------------------------------

    /** A bright number (kills, scores, amounts). */
    public static TagResolver num(final String name, final Number value) {
        // Parsed is used here because the value is only a number's toString plus the palette
        // color. For example, num("kills", 3) yields <#ffd23f>3</#ffd23f>.
        return Placeholder.parsed(name, "<" + NUMBER + ">" + value + "</" + NUMBER + ">");
    }

    /** A plain, unparsed runtime string (names, messages, display names). */
    public static TagResolver text(final String name, final String value) {
        return Placeholder.unparsed(name, value);
    }

    /** An already-built Component. */
    public static TagResolver comp(final String name, final Component value) {
        return Placeholder.component(name, value);
    }

    /** A team wrapped in its own color. */
    public static TagResolver team(final String name, final TeamColor color) {
        // The display name is parsed as markup. The closing tag is built from color.hex(), so it
        // must match the tag that color.tag() opens.
        return Placeholder.parsed(name,
                color.tag() + color.displayName() + "</" + color.hex() + ">");
    }

    /** A player name in their team color (runtime value — unparsed). */
    public static TagResolver playerName(final String name, final String playerName, final TeamColor color) {
        // The name becomes a text Component, so a runtime name containing "<" is never read as a
        // tag.
        return Placeholder.component(name, Component.text(playerName, TextColor.color(color.rgb())));
    }
}
