package link.systemlukas.arenanet.orchestrator;

import link.systemlukas.arenanet.orchestrator.ContainerApi.ContainerInfo;
import link.systemlukas.arenanet.orchestrator.ContainerApi.ContainerSpec;

/**
 * The security core of the orchestrator. A container is ours only if <strong>both</strong> match:
 *
 * <ol>
 *   <li>It carries the marker label {@code link.systemlukas.arenanet.managed=true}.</li>
 *   <li>Its name starts with the configured prefix and is longer than it.</li>
 * </ol>
 *
 * Both checks, the name and the label, have to be true. A label that is copied onto a foreign
 * container is rejected by the name check. A container with the right name but without the
 * marker is not ours either.
 */
public final class ManagedGuard {

    /** Fixed label key. */
    public static final String LABEL = "link.systemlukas.arenanet.managed";

    /** Fixed label value. */
    public static final String LABEL_VALUE = "true";

    /** Records which arena a container runs. */
    public static final String ARENA_LABEL = "link.systemlukas.arenanet.arena";

    /** Every configured container name prefix has to start with this. */
    public static final String REQUIRED_PREFIX = "arenanet-arena-";

    /** The server id is the container name without this leading part. */
    private static final String SERVER_ID_PREFIX = "arenanet-";

    private final String prefix;

    /**
     * The bare "arenanet-arena-" passes as well. Container names are then the prefix followed by
     * the counter.
     */
    public ManagedGuard(String prefix) {
        // The configured prefix must start with the fixed prefix; only the rest may vary.
        if (prefix == null || !prefix.startsWith(REQUIRED_PREFIX)
                || !prefix.matches("[a-z0-9][a-z0-9_.-]*")) {
            throw new IllegalArgumentException("the arena name prefix must start with '"
                    + REQUIRED_PREFIX + "' and contain only lower case letters, digits, '-', '_'"
                    + " and '.', got '" + prefix + "'");
        }
        this.prefix = prefix;
    }

    public String prefix() {
        return prefix;
    }

    /** Hard rule 1 and 2 together: marker label and matching name. */
    public boolean isManaged(ContainerInfo c) {
        // The name must be strictly longer than the prefix, so a container named exactly the
        // prefix is rejected. A null container, name or label map gives false.
        return c != null
                && c.name() != null && c.name().startsWith(prefix) && c.name().length() > prefix.length()
                && c.labels() != null
                && LABEL_VALUE.equals(c.labels().get(LABEL));
    }

    /** The same check for a container that is about to be created. */
    public boolean isManaged(ContainerSpec s) {
        // Must stay the same as the ContainerInfo check, so that what start creates is later found
        // by list() and stopAndRemove.
        return s != null
                && s.name() != null && s.name().startsWith(prefix) && s.name().length() > prefix.length()
                && s.labels() != null
                && LABEL_VALUE.equals(s.labels().get(LABEL));
    }

    /** The orchestrator id of an arena container, derived from its container name. */
    public String arenaId(String containerName) {
        // Cuts the fixed "arenanet-" (9 characters), not the configured prefix, e.g.
        // arenanet-arena-eu-3 gives arena-eu-3. Names shorter than 9 characters throw. Managed
        // names are always longer.
        return containerName.substring(SERVER_ID_PREFIX.length());
    }

    /** The container name of a given counter. */
    public String containerName(long counter) {
        // E.g. prefix arenanet-arena- and 12 give arenanet-arena-12.
        return prefix + counter;
    }

    /**
     * The counter at the end of a container name, {@code -1} if this is not our naming anymore.
     */
    public long numberOf(String containerName) {
        if (containerName == null || !containerName.startsWith(prefix)) {
            return -1;
        }
        String rest = containerName.substring(prefix.length());
        // At most 12 digits keeps parseLong far below Long.MAX_VALUE, which has 19. A sign, a
        // letter or a longer tail counts as foreign naming.
        if (rest.isEmpty() || rest.length() > 12 || !rest.chars().allMatch(Character::isDigit)) {
            return -1;
        }
        return Long.parseLong(rest);
    }
}
