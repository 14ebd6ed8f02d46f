package link.systemlukas.arenanet.orchestrator;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import link.systemlukas.arenanet.orchestrator.ContainerApi.ContainerInfo;
import link.systemlukas.arenanet.orchestrator.ContainerApi.ContainerSpec;

/** Starts and stops the managed arena containers. All names and labels are checked twice. */
public final class ArenaRunner {

    private static final System.Logger LOG = System.getLogger("arenanet.orchestrator.runner");

    /**
     * Seconds Docker waits after the stop signal before it kills the container.
     */
    static final int STOP_TIMEOUT_SECONDS = 20;

    public record ManagedArena(
            String arenaId, String containerId, String containerName, boolean running,
            long createdAtMillis) {}

    private final ContainerApi api;
    private final ManagedGuard guard;
    private final ArenaCounter counter;
    private final ArenaSettings settings;

    public ArenaRunner(ContainerApi api, ManagedGuard guard, ArenaCounter counter,
                       ArenaSettings settings) {
        this.api = api;
        this.guard = guard;
        this.counter = counter;
        this.settings = settings;
    }

    /** Only managed containers. */
    public List<ManagedArena> list() {
        List<ManagedArena> out = new ArrayList<>();
        for (ContainerInfo c : api.list()) {
            if (guard.isManaged(c)) {
                out.add(toArena(c));
            }
        }
        return out;
    }

    /** Creates and starts the given number new arena containers. */
    public List<ManagedArena> start(int count) {
        List<ManagedArena> started = new ArrayList<>();
        // Only managed names count here. A tail that is not a number gives -1, and no containers
        // at all gives 0, so the first call is next(0).
        long highest = list().stream().mapToLong(a -> guard.numberOf(a.containerName()))
                .max().orElse(0);
        for (int i = 0; i < count; i++) {
            long number = counter.next(highest);
            // Feeding the number just reserved back in makes each round of the loop ask for a
            // number above the previous one.
            highest = number;
            String name = guard.containerName(number);
            // The arena id goes into both the environment and the ARENA_LABEL value, e.g. with
            // prefix arenanet-arena- the name arenanet-arena-7 gives arena-7.
            ContainerSpec spec = settings.specFor(name, guard.arenaId(name), Map.of(
                    ManagedGuard.LABEL, ManagedGuard.LABEL_VALUE,
                    ManagedGuard.ARENA_LABEL, guard.arenaId(name)));
            if (!guard.isManaged(spec)) {
                // Cannot happen with our own names. Checked anyway, this code may never
                // create a container without the marker.
                throw new IllegalStateException(
                        "refusing to create a container that is not marked as managed: " + name);
            }
            // A failing create has no container id yet, so its exception propagates without
            // cleanup.
            String id = api.create(spec);
            try {
                api.start(id);
            } catch (RuntimeException e) {
                removeQuietly(id, name);
                throw e;
            }
            LOG.log(System.Logger.Level.INFO, "started arena container {0}", name);
            // createdAtMillis is the local clock at start, not the daemon's creation time that
            // list() reports.
            started.add(new ManagedArena(guard.arenaId(name), id, name, true,
                    System.currentTimeMillis()));
        }
        return started;
    }

    /**
     * Stops and removes an arena container.
     *
     * <p>The container is inspected again before anything happens: only containers that carry
     * the marker and the naming prefix are touched. That holds even if the request contains a
     * foreign id.
     *
     * @return {@code true} if the container was removed by this call, {@code false} if there was
     *     nothing to remove (already gone or not a managed container). A missing container is
     *     not an error here.
     */
    public boolean stopAndRemove(String arenaId) {
        // The id is matched only among managed containers, so a foreign id never resolves to
        // anything here.
        Optional<ManagedArena> found = list().stream()
                .filter(a -> a.arenaId().equals(arenaId)).findFirst();
        if (found.isEmpty()) {
            // An id that is not managed gets this far as well. Same refusal.
            LOG.log(System.Logger.Level.WARNING,
                    "refusing to remove {0}: no managed arena container with that id", arenaId);
            return false;
        }
        ManagedArena arena = found.get();
        // A final check directly before the irreversible part: inspect the container again,
        // the data from list() is not reliable for long.
        Optional<ContainerInfo> fresh = api.inspect(arena.containerId());
        // Gone since list(), so nothing was removed by this call.
        if (fresh.isEmpty()) {
            return false;
        }
        if (!guard.isManaged(fresh.get())) {
            LOG.log(System.Logger.Level.ERROR,
                    "refusing to touch {0}: it is not a managed arena container",
                    fresh.get().name());
            return false;
        }
        // remove is not forced, so a running container has to be stopped first.
        if (fresh.get().running()) {
            api.stop(arena.containerId(), STOP_TIMEOUT_SECONDS);
        }
        api.remove(arena.containerId());
        LOG.log(System.Logger.Level.INFO, "removed arena container {0}", arena.containerName());
        return true;
    }

    /**
     * Only a container that still passes the guard is removed. Errors are logged and swallowed so
     * the caller rethrows the original start failure.
     */
    private void removeQuietly(String id, String name) {
        try {
            api.inspect(id).filter(guard::isManaged).ifPresent(c -> api.remove(c.id()));
        } catch (RuntimeException e) {
            LOG.log(System.Logger.Level.WARNING,
                    "could not clean up half created container {0}: {1}", name, e.getMessage());
        }
    }

    private ManagedArena toArena(ContainerInfo c) {
        return new ManagedArena(guard.arenaId(c.name()), c.id(), c.name(), c.running(),
                c.createdAtMillis());
    }
}
