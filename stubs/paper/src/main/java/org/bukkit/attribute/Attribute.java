// Stand-in: entity attributes with their base values.
package org.bukkit.attribute;

public enum Attribute {
    MAX_HEALTH(20);

    private final double defaultValue;

    Attribute(double defaultValue) { this.defaultValue = defaultValue; }

    public double defaultValue() { return defaultValue; }
}
