package link.systemlukas.arenanet.proxy.net;

import java.util.Optional;
import java.util.Set;

/**
 * Pure validation rules for the panel control-line protocol, kept free of
 * server dependencies so the allowlist is unit-testable: the only text ever
 * forwarded is a command for an allowed verb, or plain broadcast text.
 */
public final class ControlRules {

    /** The only command verbs the panel may forward. */
    static final Set<String> ALLOWED_COMMANDS = Set.of("queue", "party", "lobby");

    /** Upper bound for a forwarded command line. */
    static final int MAX_COMMAND_LENGTH = 128;

    /** Special forward target that bounces the player to the lobby server. */
    static final String LOBBY_TARGET = "lobby";

    private ControlRules() {}

    /**
     * Validates a panel command line. Returns the command verbatim (without a
     * leading slash, if any) when its first word is allowlisted, or empty if
     * the command must be rejected.
     */
    public static Optional<String> command(String raw) {
        if (raw == null) {
            return Optional.empty();
        }
        String cmd = raw.strip();
        // Every leading slash is removed along with the whitespace after it, so "/ /queue solo"
        // yields "queue solo".
        while (cmd.startsWith("/")) {
            cmd = cmd.substring(1).stripLeading();
        }
        // Length is measured after stripping and slash removal, so surrounding padding never
        // counts against the limit.
        if (cmd.isEmpty() || cmd.length() > MAX_COMMAND_LENGTH) {
            return Optional.empty();
        }
        // No control characters anywhere, so a command can never inject a
        // protocol line.
        for (int i = 0; i < cmd.length(); i++) {
            if (Character.isISOControl(cmd.charAt(i))) {
                return Optional.empty();
            }
        }
        // Only the verb is lowercased for the lookup. The returned command keeps its case, so
        // "QUEUE Solo" passes unchanged.
        String first = cmd.split("\\s+", 2)[0].toLowerCase();
        return ALLOWED_COMMANDS.contains(first) ? Optional.of(cmd) : Optional.empty();
    }

    /** True for the special {@code lobby} forward target (case-insensitive). */
    public static boolean isLobbyTarget(String target) {
        return target != null && target.equalsIgnoreCase(LOBBY_TARGET);
    }

    /**
     * Reduces arbitrary text to plain chat text: at most 256 chars, no
     * control characters, no angle brackets, so no markup tag can survive.
     */
    public static String plainText(String raw) {
        if (raw == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (char c : raw.toCharArray()) {
            if (Character.isISOControl(c) || c == '<' || c == '>') {
                continue;
            }
            sb.append(c);
        }
        // The cap applies after filtering, so 300 chars containing 60 brackets come back as all
        // 240 remaining chars.
        return sb.length() > 256 ? sb.substring(0, 256) : sb.toString();
    }
}
