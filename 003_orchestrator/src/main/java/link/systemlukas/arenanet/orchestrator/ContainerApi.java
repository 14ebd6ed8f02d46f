package link.systemlukas.arenanet.orchestrator;

import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * The view of Docker that the orchestrator needs. The API socket can create and delete
 * containers, therefore the daemon client lives behind this interface only.
 */
public interface ContainerApi {

    /** A container as the API socket reports it. */
    record ContainerInfo(
            String id, String name, Map<String, String> labels, boolean running, String state,
            long createdAtMillis) {}

    /**
     * Everything needed to create a container. The marker label is part of it; the runner
     * checks the marker before it creates anything.
     */
    record ContainerSpec(
            String name, String image, Map<String, String> labels, List<String> env,
            List<String> command, String network, long memoryBytes, long pidsLimit) {}

    /** All containers with the marker, running or stopped. */
    List<ContainerInfo> list();

    /** A single container; an empty result stands for "is already gone". */
    Optional<ContainerInfo> inspect(String id);

    /** Creates a container and returns its id. Does not start it. */
    String create(ContainerSpec spec);

    /**
     * Starts a container that create returned. ArenaRunner removes the container again when this
     * throws.
     */
    void start(String id);

    /** Stops the container and kills it after the given number of seconds. */
    void stop(String id, int timeoutSeconds);

    /** Removes the container, including its volumes. */
    void remove(String id);
}
