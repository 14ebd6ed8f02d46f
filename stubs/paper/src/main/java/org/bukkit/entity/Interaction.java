// Stand-in: an invisible hitbox that players can click.
package org.bukkit.entity;

import org.bukkit.Location;

public class Interaction extends Entity {
    private float width = 1;
    private float height = 1;

    public Interaction(Location at) { super(at); }

    public void setInteractionWidth(float w) { width = w; }

    public void setInteractionHeight(float h) { height = h; }
}
