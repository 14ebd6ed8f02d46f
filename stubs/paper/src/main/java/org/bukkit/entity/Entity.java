// Stand-in: an entity with a position in a world; entities are Audiences, as in Paper.
package org.bukkit.entity;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.kyori.adventure.audience.Audience;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.util.Vector;

public class Entity implements Audience {
    private static final AtomicInteger IDS = new AtomicInteger();

    private final int id = IDS.incrementAndGet();
    private final UUID uuid;
    private Location location;
    private Vector velocity = new Vector();
    private boolean valid = true;
    private boolean persistent = true;
    private boolean invulnerable;
    private int fireTicks;
    private float fallDistance;
    private int teleports;
    private final org.bukkit.persistence.PersistentDataContainer data = new org.bukkit.persistence.PersistentDataContainer();

    public Entity(Location at) { this(at, UUID.randomUUID()); }

    protected Entity(Location at, UUID uuid) {
        this.location = at.clone();
        this.uuid = uuid;
    }

    public int getEntityId() { return id; }

    public UUID getUniqueId() { return uuid; }

    public String getName() { return getClass().getSimpleName(); }

    public Location getLocation() { return location.clone(); }

    public World getWorld() { return location.getWorld(); }

    /** Moves the entity, from one world's entity list to the other's when the world changes. */
    public boolean teleport(Location to) {
        World from = location.getWorld();
        location = to.clone();
        teleports++;
        if (from != to.getWorld() && !(this instanceof Player)) {
            from.removeEntity(this);
            to.getWorld().addEntity(this);
        }
        return true;
    }

    /** How many times the entity was teleported, so a move can tell that a handler teleported it. */
    public int teleports() { return teleports; }

    public boolean isValid() { return valid; }

    public void remove() {
        valid = false;
        if (!(this instanceof Player)) getWorld().removeEntity(this);
    }

    public Vector getVelocity() { return velocity.clone(); }

    public void setVelocity(Vector v) { velocity = v.clone(); }

    public void setPersistent(boolean b) { persistent = b; }

    public boolean isInvulnerable() { return invulnerable; }

    public void setInvulnerable(boolean b) { invulnerable = b; }

    public void setFireTicks(int t) { fireTicks = t; }

    public void setFallDistance(float d) { fallDistance = d; }

    public org.bukkit.persistence.PersistentDataContainer getPersistentDataContainer() { return data; }

    /** No vehicles in the stand-in. */
    public boolean isInsideVehicle() { return false; }

    /** Standing on a solid block. */
    public boolean isOnGround() {
        Location l = getLocation();
        return l.getWorld().getBlockAt(l.getBlockX(), (int) Math.floor(l.getY() - 0.01), l.getBlockZ()).getType().isSolid();
    }

    /** Called once a tick while the entity is in a loaded world. */
    public void tick() {
        if (fireTicks > 0) fireTicks--;
    }

    @Override
    public String toString() { return "#" + id + " " + getName() + " at " + location; }
}
