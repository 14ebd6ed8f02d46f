// Stand-in: a display entity.
package org.bukkit.entity;

import org.bukkit.Location;

public class Display extends Entity {
    public enum Billboard { FIXED, VERTICAL, HORIZONTAL, CENTER }

    /**
     * Billboard, view range and transformation have no getters, unlike Bukkit's Display.
     */
    private Billboard billboard = Billboard.FIXED;
    private float viewRange = 1f;
    private org.bukkit.util.Transformation transformation = new org.bukkit.util.Transformation(new org.joml.Vector3f(),
            new org.joml.AxisAngle4f(), new org.joml.Vector3f(1, 1, 1), new org.joml.AxisAngle4f());

    public Display(Location at) { super(at); }

    public void setBillboard(Billboard b) { billboard = b; }

    public void setViewRange(float r) { viewRange = r; }

    public void setTransformation(org.bukkit.util.Transformation t) { transformation = t; }
}
