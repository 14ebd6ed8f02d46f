package link.systemlukas.arenanet.game.economy;

import java.util.Locale;
import java.util.Optional;

/**
 * The upgrade tracks a player can buy.
 */
public enum UpgradeKind {

    PLATING,

    FORGE,

    HASTE,

    TRAP;

    /** The stable lowercase key used in config. */
    public String id() {
        // Locale.ROOT keeps the id the same under any default locale, such as one with dotless i
        // rules.
        return name().toLowerCase(Locale.ROOT);
    }

    /** Looks up a kind by its config key (case-insensitive), or empty. */
    public static Optional<UpgradeKind> byId(String id) {
        if (id == null) {
            return Optional.empty();
        }
        for (UpgradeKind k : values()) {
            // Input is trimmed and compared case-insensitively, so " Forge " finds FORGE.
            if (k.id().equalsIgnoreCase(id.trim())) {
                return Optional.of(k);
            }
        }
        return Optional.empty();
    }
}
