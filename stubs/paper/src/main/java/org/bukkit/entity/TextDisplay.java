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

    public Color getBackgroundColor() { return background; }

    public void setBackgroundColor(Color c) { background = c; }

    public boolean isSeeThrough() { return seeThrough; }

    public void setSeeThrough(boolean b) { seeThrough = b; }

    public boolean isShadowed() { return shadowed; }

    public void setShadowed(boolean b) { shadowed = b; }

    public TextAlignment getAlignment() { return alignment; }

    public void setAlignment(TextAlignment a) { alignment = a; }

    public int getLineWidth() { return lineWidth; }

    public void setLineWidth(int w) { lineWidth = w; }
}
