package link.systemlukas.arenanet.protocol;

/** Logical pub/sub channels, each mapped to its own namespaced Redis channel name. */
public enum Channel {
    SERVER("server"),
    MATCH("match"),
    QUEUE("queue"),
    CONTROL("control"),
    PARTY("party"),
    SYSTEM("system");

    private final String redisName;

    Channel(String name) {
        // The Redis name is the namespace plus the key, e.g. MATCH becomes "an:match".
        this.redisName = Protocol.NAMESPACE + ":" + name;
    }

    public String redisName() {
        return redisName;
    }

    /** All literal Redis channel names, i.e. the fixed subscription set. */
    public static String[] allRedisNames() {
        Channel[] all = values();
        String[] out = new String[all.length];
        for (int i = 0; i < all.length; i++) {
            // Entries follow the constants' declaration order, and each entry is one subscription
            // target.
            out[i] = all[i].redisName;
        }
        return out;
    }
}
