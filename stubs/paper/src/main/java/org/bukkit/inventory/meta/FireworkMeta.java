// Stand-in: a firework's bursts and flight power.
package org.bukkit.inventory.meta;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.FireworkEffect;

public class FireworkMeta extends ItemMeta {
    private List<FireworkEffect> effects = new ArrayList<>();
    private int power = 1;

    public void addEffect(FireworkEffect e) { effects.add(e); }

    public int getPower() { return power; }

    public void setPower(int p) {
        if (p < 0 || p > 255) throw new IllegalArgumentException("Power must be 0 to 255");
        power = p;
    }

    @Override
    public FireworkMeta clone() {
        FireworkMeta c = (FireworkMeta) super.clone();
        c.effects = new ArrayList<>(effects);
        return c;
    }

    @Override
    public boolean equals(Object o) {
        return super.equals(o) && ((FireworkMeta) o).effects.equals(effects) && ((FireworkMeta) o).power == power;
    }

    @Override
    public int hashCode() { return super.hashCode(); }
}
