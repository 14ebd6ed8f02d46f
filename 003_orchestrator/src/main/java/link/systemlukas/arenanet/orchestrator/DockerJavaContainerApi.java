/*
 * Adapts the ContainerApi operations to a docker-java client that talks to the daemon over the
 * zerodep HTTP transport. list and inspect turn daemon responses into ContainerInfo records,
 * filling in empty maps, zero times and a stripped name where the daemon leaves gaps. create
 * applies a fixed, locked-down host configuration to every spec. stop and remove treat "already
 * stopped" or "already gone" as success, so ArenaRunner can repeat them without errors. The single
 * client is shared by all methods and released by close.
 */
package link.systemlukas.arenanet.orchestrator;

import com.github.dockerjava.api.DockerClient;
import com.github.dockerjava.api.command.CreateContainerCmd;
import com.github.dockerjava.api.command.InspectContainerResponse;
import com.github.dockerjava.api.exception.NotFoundException;
import com.github.dockerjava.api.exception.NotModifiedException;
import com.github.dockerjava.api.model.Capability;
import com.github.dockerjava.api.model.Container;
import com.github.dockerjava.api.model.HostConfig;
import com.github.dockerjava.api.model.RestartPolicy;
import com.github.dockerjava.core.DefaultDockerClientConfig;
import com.github.dockerjava.core.DockerClientImpl;
import com.github.dockerjava.zerodep.ZerodepDockerHttpClient;

import java.io.IOException;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * The only place that touches the Docker daemon. It uses docker-java with the zerodep
 * transport.
 *
 * <p>The orchestrator never publishes host ports.
 */
public final class DockerJavaContainerApi implements ContainerApi, AutoCloseable {

    private final DockerClient client;

    public DockerJavaContainerApi(String dockerHost) {
        // The default configuration is built first and only its host is overridden; its SSL
        // settings are then passed on to the transport below.
        DefaultDockerClientConfig config = DefaultDockerClientConfig.createDefaultConfigBuilder()
                .withDockerHost(dockerHost)
                .build();
        // The pool allows up to 8 connections. The 60 second response timeout leaves room for a
        // stop call that waits up to ArenaRunner's 20 second grace period before the kill.
        ZerodepDockerHttpClient http = new ZerodepDockerHttpClient.Builder()
                .dockerHost(config.getDockerHost())
                .sslConfig(config.getSSLConfig())
                .maxConnections(8)
                .connectionTimeout(Duration.ofSeconds(5))
                .responseTimeout(Duration.ofSeconds(60))
                .build();
        this.client = DockerClientImpl.getInstance(config, http);
    }

    /** The underlying daemon client. */
    DockerClient client() {
        return client;
    }

    @Override
    public List<ContainerInfo> list() {
        // withShowAll(true) also returns exited containers, so stopped arenas still show up and
        // can be removed. The daemon filters by the marker label, but the name check is still done
        // later by ManagedGuard in ArenaRunner.
        List<Container> containers = client.listContainersCmd()
                .withShowAll(true)
                .withLabelFilter(Map.of(ManagedGuard.LABEL, ManagedGuard.LABEL_VALUE))
                .exec();
        List<ContainerInfo> out = new ArrayList<>();
        for (Container c : containers) {
            // Only the first reported name is used. A missing name becomes the empty string, which
            // can never pass ManagedGuard's prefix check.
            String name = (c.getNames() == null || c.getNames().length == 0)
                    ? "" : stripSlash(c.getNames()[0]);
            // The list endpoint reports creation time in seconds, so it is scaled to milliseconds;
            // for example 1000 becomes 1000000, and a null value becomes 0. Null labels become an
            // empty map so the guard's lookup still works.
            out.add(new ContainerInfo(c.getId(), name,
                    c.getLabels() == null ? Map.of() : c.getLabels(),
                    "running".equals(c.getState()), String.valueOf(c.getState()),
                    c.getCreated() == null ? 0 : c.getCreated() * 1000));
        }
        return out;
    }

    @Override
    public Optional<ContainerInfo> inspect(String id) {
        try {
            InspectContainerResponse r = client.inspectContainerCmd(id).exec();
            // The running flag is a nullable Boolean here, so only an explicit TRUE counts as
            // running.
            boolean running = r.getState() != null
                    && Boolean.TRUE.equals(r.getState().getRunning());
            Map<String, String> labels = (r.getConfig() == null || r.getConfig().getLabels() == null)
                    ? Map.of() : r.getConfig().getLabels();
            // Unlike list, inspect returns creation time as ISO-8601 text, which Instant.parse
            // turns into epoch milliseconds.
            long created = r.getCreated() == null ? 0
                    : Instant.parse(r.getCreated()).toEpochMilli();
            return Optional.of(new ContainerInfo(
                    r.getId(), stripSlash(r.getName()), labels, running,
                    r.getState() == null ? "unknown" : String.valueOf(r.getState().getStatus()),
                    created));
        } catch (NotFoundException e) {
            // An empty result is what ArenaRunner reads as "already gone", so stopAndRemove
            // returns false instead of failing.
            return Optional.empty();
        }
    }

    @Override
    public String create(ContainerSpec spec) {
        // Setting memory swap equal to memory allows no swap beyond the limit. All capabilities
        // are dropped, and no-new-privileges blocks privilege gain.
        HostConfig host = HostConfig.newHostConfig()
                .withNetworkMode(spec.network())
                .withMemory(spec.memoryBytes())
                .withMemorySwap(spec.memoryBytes()) // without swap
                .withPidsLimit(spec.pidsLimit())
                .withCapDrop(Capability.ALL)
                .withInit(true)
                .withSecurityOpts(List.of("no-new-privileges:true"))
                // Docker must not restart the arenas on its own.
                .withRestartPolicy(RestartPolicy.noRestart())
                // No host ports at all.
                .withPublishAllPorts(false);
        CreateContainerCmd cmd = client.createContainerCmd(spec.image())
                .withName(spec.name())
                .withLabels(spec.labels())
                .withEnv(spec.env())
                .withHostConfig(host);
        // With an empty command list the image's default command runs.
        if (!spec.command().isEmpty()) {
            cmd.withCmd(spec.command());
        }
        // The container is only created here. ArenaRunner starts it separately and removes it
        // again if that start fails.
        return cmd.exec().getId();
    }

    @Override
    public void start(String id) {
        client.startContainerCmd(id).exec();
    }

    @Override
    public void stop(String id, int timeoutSeconds) {
        try {
            // NotModifiedException is what the daemon reports for a container that is already
            // stopped.
            client.stopContainerCmd(id).withTimeout(timeoutSeconds).exec();
        } catch (NotFoundException | NotModifiedException e) {
            // Already stopped or already gone. The goal (container not running) is reached.
        }
    }

    @Override
    public void remove(String id) {
        try {
            // Without force the daemon refuses to remove a running container, which is why
            // ArenaRunner stops it first. Anonymous volumes are deleted along with it.
            client.removeContainerCmd(id).withForce(false).withRemoveVolumes(true).exec();
        } catch (NotFoundException e) {
            // Already gone. Nothing to remove.
        }
    }

    /** A cheap daemon ping. True if the socket is reachable. */
    public boolean ping() {
        try {
            // Any runtime failure, such as a refused connection or a timeout, is reported as false
            // rather than thrown.
            client.pingCmd().exec();
            return true;
        } catch (RuntimeException e) {
            return false;
        }
    }

    @Override
    public void close() throws IOException {
        client.close();
    }

    /** Docker reports names with a leading {@code /}. */
    private static String stripSlash(String name) {
        // Only one leading slash is removed. A null name becomes the text "null", which never
        // matches the required prefix.
        return name != null && name.startsWith("/") ? name.substring(1) : String.valueOf(name);
    }
}
