// Stand-in: a creature is about to spawn.
package org.bukkit.event.entity;

import org.bukkit.entity.LivingEntity;

public class CreatureSpawnEvent extends EntityEvent {
    /**
     * Bukkit has many more spawn reasons than these four.
     */
    public enum SpawnReason { NATURAL, SPAWNER, SPAWNER_EGG, CUSTOM }

    private final SpawnReason reason;

    public CreatureSpawnEvent(LivingEntity entity, SpawnReason reason) {
        super(entity);
        this.reason = reason;
    }

    public SpawnReason getSpawnReason() { return reason; }
}
