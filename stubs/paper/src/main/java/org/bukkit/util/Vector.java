// Stand-in: a mutable 3D vector.
package org.bukkit.util;

public class Vector implements Cloneable {
    private double x;
    private double y;
    private double z;

    public Vector() {
    }

    public Vector(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public double getX() { return x; }

    public double getY() { return y; }

    public double getZ() { return z; }

    public Vector setY(double v) { y = v; return this; }

    public double lengthSquared() { return x * x + y * y + z * z; }

    public double length() { return Math.sqrt(lengthSquared()); }

    public Vector normalize() {
        double l = length();
        // Bukkit divides even by a zero length, which gives NaN components, but here a zero vector
        // comes back unchanged.
        return l == 0 ? this : multiply(1 / l);
    }

    public Vector multiply(double f) {
        x *= f;
        y *= f;
        z *= f;
        return this;
    }

    @Override
    public Vector clone() {
        return new Vector(x, y, z);
    }
}
