/*
 * Defines the three selectable kits as enum constants. Each carries fixed display text, a cooldown
 * in seconds, a core damage multiplier, and one-sentence passive and active descriptions. Lookup
 * by id uses the lower-case constant name, so changing a display name never changes how a kit is
 * found.
 */
package link.systemlukas.arenanet.game.kit;

import java.util.Locale;
import java.util.Optional;

/**
 * A kit is a playstyle. Each one offers:
 * <ul>
 *   <li>a <b>passive</b>; and</li>
 *   <li>an <b>active ability</b> on a cooldown.</li>
 * </ul>
 */
public enum Kit {

    WARDEN(
            "Warden", "Builder",
            40, 1.0,
            "Passive: every fourth block you place is free.",
            "Bulwark: raises a wall of reinforced blocks in front of you for 12 seconds."),

    /**
     * BREACHER is the only kit whose multiplier differs from 1.0; 1.25 is the numeric form of its
     * 25% passive text.
     */
    BREACHER(
            "Breacher", "Raider",
            25, 1.25,
            "Passive: hits against enemy cores deal 25% more damage.",
            "Surge: a fast dash forward, ideal for crossing a bridge."),

    MENDER(
            "Mender", "Medic",
            35, 1.0,
            "Passive: slowly regenerates while near your own core.",
            "Pulse: heals nearby teammates and repairs your core a little.");

    private final String displayName;
    private final String role;
    /**
     * In whole seconds, whereas Cooldowns works in milliseconds, so 40 here corresponds to 40000
     * there.
     */
    private final int cooldownSeconds;
    private final double coreDamageMultiplier;
    /** One plain sentence. No acronyms, no config keys, no jargon. */
    private final String passive;
    private final String active;

    Kit(String displayName, String role, int cooldownSeconds, double coreDamageMultiplier,
        String passive, String active) {
        this.displayName = displayName;
        this.role = role;
        this.cooldownSeconds = cooldownSeconds;
        this.coreDamageMultiplier = coreDamageMultiplier;
        this.passive = passive;
        this.active = active;
    }

    public String displayName() { return displayName; }
    public String role() { return role; }
    public int cooldownSeconds() { return cooldownSeconds; }
    public double coreDamageMultiplier() { return coreDamageMultiplier; }
    public String passive() { return passive; }
    public String active() { return active; }

    /** The lower-case constant name, independent of the display name. */
    public String id() { return name().toLowerCase(Locale.ROOT); }

    /**
     * Compares against id() after trimming and ignoring case, so " Warden " and "WARDEN" both
     * resolve; null or an unknown id gives empty rather than throwing as valueOf would.
     */
    public static Optional<Kit> byId(String id) {
        if (id == null) return Optional.empty();
        for (Kit k : values()) if (k.id().equalsIgnoreCase(id.trim())) return Optional.of(k);
        return Optional.empty();
    }
}
