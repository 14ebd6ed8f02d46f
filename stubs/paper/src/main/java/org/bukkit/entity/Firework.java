// Stand-in: a firework rocket that bursts after its flight time.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.FireworkMeta;

public class Firework extends Projectile {
    private FireworkMeta meta = (FireworkMeta) new ItemStack(Material.FIREWORK_ROCKET).getItemMeta();
    private int age;

    public Firework(Location at) { super(at); }

    public FireworkMeta getFireworkMeta() { return (FireworkMeta) meta.clone(); }

    public void setFireworkMeta(FireworkMeta m) { meta = (FireworkMeta) m.clone(); }

    /** Bursts now. */
    public void detonate() { remove(); }

    @Override
    public void tick() {
        super.tick();
        // Flight lasts exactly 10 × (power + 1) ticks; vanilla adds a random 0 to 11 ticks.
        if (++age > 10 * (meta.getPower() + 1)) remove();
    }
}
