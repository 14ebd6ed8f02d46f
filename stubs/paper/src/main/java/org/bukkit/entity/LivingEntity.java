// Stand-in: an entity with health, attributes and potion effects.
package org.bukkit.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.projectiles.ProjectileSource;

public class LivingEntity extends Entity implements ProjectileSource {
    private final Map<Attribute, AttributeInstance> attributes = new EnumMap<>(Attribute.class);
    private final Map<PotionEffectType, PotionEffect> effects = new LinkedHashMap<>();
    private double health = 20;

    public LivingEntity(Location at) { super(at); }

    protected LivingEntity(Location at, UUID uuid) { super(at, uuid); }

    public AttributeInstance getAttribute(Attribute a) {
        // Any attribute is made on demand with its default value here; Paper gives null for an
        // attribute the entity lacks.
        return attributes.computeIfAbsent(a, k -> new AttributeInstance(k, k.defaultValue()));
    }

    public double getHealth() { return health; }

    public void setHealth(double h) {
        double max = getAttribute(Attribute.MAX_HEALTH).getValue();
        if (h < 0 || h > max) throw new IllegalArgumentException("Health must be between 0 and " + max + ": " + h);
        // Zero health only stores the value here; Paper also kills the entity.
        health = h;
    }

    /** No elytra in the stand-in. */
    public boolean isGliding() { return false; }

    public boolean addPotionEffect(PotionEffect e) {
        effects.put(e.getType(), e);
        return true;
    }

    public void removePotionEffect(PotionEffectType type) { effects.remove(type); }

    public boolean hasPotionEffect(PotionEffectType type) { return effects.containsKey(type); }

    public Collection<PotionEffect> getActivePotionEffects() { return new ArrayList<>(effects.values()); }

    @Override
    public void tick() {
        super.tick();
        effects.replaceAll((t, e) -> e.getDuration() < 0 ? e : e.withDuration(e.getDuration() - 1));
        effects.values().removeIf(e -> e.getDuration() == 0);
    }
}
