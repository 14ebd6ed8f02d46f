// Stand-in: a human's food level is about to change.
package org.bukkit.event.entity;

import org.bukkit.entity.HumanEntity;

public class FoodLevelChangeEvent extends EntityEvent {
    private final int level;

    public FoodLevelChangeEvent(HumanEntity entity, int level) {
        super(entity);
        this.level = level;
    }

    @Override
    public HumanEntity getEntity() { return (HumanEntity) super.getEntity(); }

    public int getFoodLevel() { return level; }
}
