package link.systemlukas.arenanet.proxy.queue;

/** Maintenance flag with an optional reason. */
public final class MaintenanceState {
    private volatile boolean enabled;
    private volatile String reason = "";

    public boolean enabled() {
        return enabled;
    }

    public String reason() {
        return reason;
    }

    /** @return true on an actual change */
    public synchronized boolean set(boolean enabled, String reason) {
        boolean changed = this.enabled != enabled;
        this.enabled = enabled;
        this.reason = reason == null ? "" : reason;
        return changed;
    }
}
