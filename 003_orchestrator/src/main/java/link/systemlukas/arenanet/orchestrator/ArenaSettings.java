package link.systemlukas.arenanet.orchestrator;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import link.systemlukas.arenanet.orchestrator.ContainerApi.ContainerSpec;

/** Defaults from the orchestrator environment that are used for every arena container. */
public record ArenaSettings(
        String image, String network, long memoryBytes, String heap, int viewDistance,
        int maxPlayers, String redisUrl, String forwardingSecret,
        Map<String, String> extraEnv, List<String> command) {

    /** Limits the number of processes of every container. */
    private static final long PIDS_LIMIT = 512;

    /**
     * Map.copyOf and List.copyOf reject null collections, keys and values, and later changes to
     * the passed collections do not reach the settings.
     */
    public ArenaSettings {
        extraEnv = Map.copyOf(extraEnv);
        command = List.copyOf(command);
    }

    @Override
    public String toString() {
        // Leaves out redisUrl, forwardingSecret, extraEnv and command, so printing the settings
        // does not show the secret.
        return "ArenaSettings[image=" + image + ", network=" + network + ", memoryBytes="
                + memoryBytes + ", heap=" + heap + "]";
    }

    /** Builds the container specification of a new arena, including its identity variables. */
    ContainerSpec specFor(String name, String arenaId, Map<String, String> labels) {
        Map<String, String> env = new LinkedHashMap<>();
        env.put("ARENANET_ROLE", "arena");
        env.put("ARENANET_SERVER_ID", arenaId);
        env.put("ARENANET_SERVER_HOST", name);
        env.put("ARENANET_REDIS_URL", redisUrl);
        env.put("ARENANET_FORWARDING_SECRET", forwardingSecret);
        env.put("ARENANET_MEMORY", heap);
        env.put("ARENANET_VIEW_DISTANCE", Integer.toString(viewDistance));
        env.put("ARENANET_MAX_PLAYERS", Integer.toString(maxPlayers));
        // The metrics endpoint stays on the backend network (no published host port).
        env.put("ARENANET_METRICS_PORT", "9100");
        // Applied last, so an extraEnv entry with the same key replaces the default above,
        // identity variables included.
        env.putAll(extraEnv);
        List<String> list = new ArrayList<>();
        // The LinkedHashMap keeps the defaults in insertion order. Entries look like
        // ARENANET_VIEW_DISTANCE=10.
        env.forEach((k, v) -> list.add(k + "=" + v));
        return new ContainerSpec(name, image, labels, list, command, network, memoryBytes,
                PIDS_LIMIT);
    }
}
