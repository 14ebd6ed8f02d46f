// Stand-in: a world border whose size moves over wall time.
package org.bukkit;

public class WorldBorder {
    private double centerX;
    private double centerZ;
    private double from = 6.0E7;
    private double to = 6.0E7;
    private long startMs;
    private long durationMs;
    private double damageAmount = 0.2;
    private double damageBuffer = 5;
    private int warningDistance = 5;

    public double getSize() {
        long t = System.currentTimeMillis() - startMs;
        if (durationMs <= 0 || t >= durationMs) return to;
        return from + (to - from) * t / (double) durationMs;
    }

    public void setSize(double size) { setSize(size, 0); }

    public void setSize(double size, long seconds) {
        from = getSize();
        to = size;
        startMs = System.currentTimeMillis();
        durationMs = seconds * 1000;
    }

    public void setCenter(double x, double z) {
        centerX = x;
        centerZ = z;
    }

    /**
     * Damage amount, buffer and warning distance are only stored; nothing here damages or warns
     * entities by them.
     */
    public void setDamageAmount(double d) { damageAmount = d; }

    public void setDamageBuffer(double d) { damageBuffer = d; }

    public void setWarningDistance(int d) { warningDistance = d; }
}
