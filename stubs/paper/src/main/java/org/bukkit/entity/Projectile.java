// Stand-in: an entity shot by a source.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.projectiles.ProjectileSource;

public class Projectile extends Entity {
    private ProjectileSource shooter;

    public Projectile(Location at) { super(at); }

    public ProjectileSource getShooter() { return shooter; }
}
