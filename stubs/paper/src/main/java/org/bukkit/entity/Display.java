// Stand-in: a display entity.
package org.bukkit.entity;

import org.bukkit.Location;

public class Display extends Entity {
    public enum Billboard { FIXED, VERTICAL, HORIZONTAL, CENTER }

    private Billboard billboard = Billboard.FIXED;
    private float viewRange = 1f;

    public Display(Location at) { super(at); }

    public Billboard getBillboard() { return billboard; }

    public void setBillboard(Billboard b) { billboard = b; }

    public float getViewRange() { return viewRange; }

    public void setViewRange(float r) { viewRange = r; }
}
