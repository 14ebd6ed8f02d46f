// Stand-in: one attribute of one entity (no modifiers: the value is the base value).
package org.bukkit.attribute;

public class AttributeInstance {
    private final Attribute attribute;
    private double base;

    public AttributeInstance(Attribute attribute, double base) {
        this.attribute = attribute;
        this.base = base;
    }

    public double getValue() { return base; }
}
