// Stand-in: one firework burst.
package org.bukkit;

import java.util.ArrayList;
import java.util.List;

public final class FireworkEffect {
    public enum Type { BALL, BALL_LARGE, STAR, BURST, CREEPER }

    private final Type type;
    private final List<Color> colors;
    private final List<Color> fades;
    private final boolean flicker;

    private FireworkEffect(Builder b) {
        type = b.type;
        colors = List.copyOf(b.colors);
        fades = List.copyOf(b.fades);
        flicker = b.flicker;
    }

    public static Builder builder() { return new Builder(); }

    /**
     * Unlike Bukkit's builder, this one has no trail setting, and the built effect offers no
     * getters for its type, colours, fades or flicker.
     */
    public static final class Builder {
        private Type type = Type.BALL;
        private final List<Color> colors = new ArrayList<>();
        private final List<Color> fades = new ArrayList<>();
        private boolean flicker;

        public Builder with(Type t) { type = t; return this; }

        public Builder withColor(Color... c) { colors.addAll(List.of(c)); return this; }

        public Builder withFade(Color... c) { fades.addAll(List.of(c)); return this; }

        public Builder flicker(boolean b) { flicker = b; return this; }

        public FireworkEffect build() {
            if (colors.isEmpty()) throw new IllegalStateException("A firework effect needs a colour");
            return new FireworkEffect(this);
        }
    }
}
