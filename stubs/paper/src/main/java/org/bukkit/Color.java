// Stand-in: an ARGB colour.
package org.bukkit;

public final class Color {
    public static final Color WHITE = fromRGB(0xFFFFFF);

    private final int argb;

    private Color(int argb) { this.argb = argb; }

    /**
     * Bits above 0xFFFFFF are dropped here, where Bukkit's fromRGB throws for them.
     */
    public static Color fromRGB(int rgb) { return new Color(0xFF000000 | (rgb & 0xFFFFFF)); }

    public static Color fromARGB(int a, int r, int g, int b) {
        return new Color((a & 0xFF) << 24 | (r & 0xFF) << 16 | (g & 0xFF) << 8 | (b & 0xFF));
    }

    public int asRGB() { return argb & 0xFFFFFF; }

    @Override
    public boolean equals(Object o) { return o instanceof Color c && c.argb == argb; }

    @Override
    public int hashCode() { return argb; }

    @Override
    public String toString() { return String.format("#%06x", asRGB()); }
}
