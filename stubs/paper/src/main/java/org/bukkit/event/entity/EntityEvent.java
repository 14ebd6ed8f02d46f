// Stand-in: an event about an entity.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.CancellableEvent;

/**
 * Every entity event can be cancelled here, unlike Bukkit's EntityEvent.
 */
public abstract class EntityEvent extends CancellableEvent {
    private final Entity entity;

    protected EntityEvent(Entity entity) { this.entity = entity; }

    public Entity getEntity() { return entity; }
}
