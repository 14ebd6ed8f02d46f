// Stand-in: a floating text label.
package org.bukkit.entity;

import net.kyori.adventure.text.Component;

import org.bukkit.Color;
import org.bukkit.Location;

public class TextDisplay extends Display {
    private Component text = Component.empty();
    private Color background;
    private boolean seeThrough;
    private boolean shadowed;
    private TextAlignment alignment = TextAlignment.CENTER;
    private int lineWidth = 200;

    public enum TextAlignment { CENTER, LEFT, RIGHT }

    public TextDisplay(Location at) { super(at); }

    public Component text() { return text; }

    public void text(Component t) { text = t == null ? Component.empty() : t; }

    /**
     * These setters only store values that nothing here reads, while Paper sends them to the
     * clients that see the display.
     */
    public void setBackgroundColor(Color c) { background = c; }

    public void setSeeThrough(boolean b) { seeThrough = b; }

    public void setShadowed(boolean b) { shadowed = b; }

    public void setAlignment(TextAlignment a) { alignment = a; }

    public void setLineWidth(int w) { lineWidth = w; }
}
