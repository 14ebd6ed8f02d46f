// Stand-in for the Docker Engine API: containers are kept in memory and no process is started.
package link.systemlukas.arenanet.stub.docker;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import link.systemlukas.arenanet.libs.gson.JsonArray;
import link.systemlukas.arenanet.libs.gson.JsonElement;
import link.systemlukas.arenanet.libs.gson.JsonObject;
import link.systemlukas.arenanet.libs.gson.JsonParser;

/**
 * Answers list (with label filters), inspect, create, start, stop and remove on 127.0.0.1.
 * Console: {@code stop NAME} stops a container from outside, as a crashed arena would.
 */
public final class DockerStub {

    private static final class Container {
        /**
         * The id is two random UUIDs with dashes removed, so it is 64 hex characters long, like a
         * Docker id.
         */
        final String id = (UUID.randomUUID().toString() + UUID.randomUUID()).replace("-", "");
        final String name;
        final JsonObject body;
        final Instant created = Instant.now();
        String state = "created";

        Container(String name, JsonObject body) {
            this.name = name;
            this.body = body;
        }
    }

    private final Map<String, Container> containers = new LinkedHashMap<>();
    private final HttpServer http;

    public DockerStub(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void close() {
        http.stop(0);
    }

    public static void main(String[] args) throws IOException {
        DockerStub stub = new DockerStub(args.length > 0 ? Integer.parseInt(args[0]) : 2375);
        System.out.println("Docker stand-in listening on tcp://127.0.0.1:" + stub.port());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            String[] w = line.trim().split("\\s+");
            if (w.length == 2 && w[0].equals("stop")) {
                System.out.println(stub.stop(w[1]) ? "stopped " + w[1] : "no running container " + w[1]);
            } else if (!line.isBlank()) {
                System.out.println("usage: stop NAME");
            }
        }
    }

    /** Stops a running container by name or id, as if its process had exited. */
    public synchronized boolean stop(String ref) {
        Container c = find(ref);
        if (c == null || !c.state.equals("running")) {
            return false;
        }
        c.state = "exited";
        return true;
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().replaceFirst("^/v[0-9.]+/", "/");
        Map<String, String> query = query(ex.getRequestURI().getRawQuery());
        String method = ex.getRequestMethod();
        String[] parts = path.split("/");
        try {
            if (method.equals("GET") && path.equals("/containers/json")) {
                send(ex, 200, list(query));
            } else if (method.equals("POST") && path.equals("/containers/create")) {
                create(ex, query.get("name"));
            } else if (parts.length >= 3 && parts[1].equals("containers")) {
                Container c = find(parts[2]);
                String op = parts.length > 3 ? parts[3] : "";
                if (c == null) {
                    send(ex, 404, message("No such container: " + parts[2]));
                } else if (method.equals("GET") && op.equals("json")) {
                    send(ex, 200, inspect(c));
                } else if (method.equals("POST") && op.equals("start")) {
                    send(ex, change(c, "running", "started"), null);
                } else if (method.equals("POST") && op.equals("stop")) {
                    send(ex, change(c, "exited", "stopped"), null);
                } else if (method.equals("DELETE") && op.isEmpty()) {
                    remove(ex, c, "true".equals(query.get("force")));
                } else {
                    send(ex, 404, message("page not found"));
                }
            } else {
                send(ex, 404, message("page not found"));
            }
        } catch (RuntimeException e) {
            send(ex, 500, message(String.valueOf(e.getMessage())));
        }
    }

    private JsonArray list(Map<String, String> query) {
        boolean all = "true".equals(query.get("all")) || "1".equals(query.get("all"));
        List<String> wanted = new ArrayList<>();
        // Only label filters are applied; Docker also filters by name, status, id and other keys,
        // which are ignored here.
        if (query.get("filters") != null) {
            JsonElement labels = JsonParser.parseString(query.get("filters")).getAsJsonObject().get("label");
            if (labels != null && labels.isJsonArray()) {
                labels.getAsJsonArray().forEach(l -> wanted.add(l.getAsString()));
            } else if (labels != null) {
                wanted.addAll(labels.getAsJsonObject().keySet());
            }
        }
        JsonArray out = new JsonArray();
        for (Container c : containers.values()) {
            JsonObject labels = labels(c);
            boolean match = wanted.stream().allMatch(w -> {
                int eq = w.indexOf('=');
                return eq < 0 ? labels.has(w)
                        : labels.has(w.substring(0, eq)) && labels.get(w.substring(0, eq)).getAsString().equals(w.substring(eq + 1));
            });
            if (match && (all || c.state.equals("running"))) {
                JsonObject o = new JsonObject();
                o.addProperty("Id", c.id);
                JsonArray names = new JsonArray();
                names.add("/" + c.name);
                o.add("Names", names);
                o.add("Image", c.body.get("Image"));
                o.addProperty("Created", c.created.getEpochSecond());
                o.addProperty("State", c.state);
                o.add("Labels", labels);
                out.add(o);
            }
        }
        return out;
    }

    private JsonObject inspect(Container c) {
        JsonObject o = new JsonObject();
        o.addProperty("Id", c.id);
        o.addProperty("Name", "/" + c.name);
        o.addProperty("Created", c.created.toString());
        JsonObject state = new JsonObject();
        // State carries only Status and Running; Docker also reports ExitCode, Pid and start and
        // finish times.
        state.addProperty("Status", c.state);
        state.addProperty("Running", c.state.equals("running"));
        o.add("State", state);
        JsonObject config = c.body.deepCopy();
        config.remove("HostConfig");
        config.remove("NetworkingConfig");
        config.add("Labels", labels(c));
        o.add("Config", config);
        o.add("HostConfig", c.body.has("HostConfig") ? c.body.get("HostConfig") : new JsonObject());
        return o;
    }

    private void create(HttpExchange ex, String name) throws IOException {
        // Any JSON object is accepted as the body, with no image check, whereas Docker answers 404
        // for an image it does not have.
        JsonObject body = JsonParser.parseString(
                new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        if (name == null || name.isEmpty()) {
            // Unnamed containers get a numbered name here, whereas Docker picks a random two-word
            // name.
            name = "container-" + (containers.size() + 1);
        }
        if (find(name) != null) {
            send(ex, 409, message("Conflict. The container name \"/" + name + "\" is already in use"));
            return;
        }
        Container c = new Container(name, body);
        containers.put(c.id, c);
        System.out.println("created " + name + " (" + body.get("Image") + ", labels " + labels(c) + ")");
        JsonObject out = new JsonObject();
        out.addProperty("Id", c.id);
        out.add("Warnings", new JsonArray());
        send(ex, 201, out);
    }

    private int change(Container c, String state, String verb) {
        if (c.state.equals(state) || (state.equals("exited") && !c.state.equals("running"))) {
            return 304;
        }
        c.state = state;
        System.out.println(verb + " " + c.name);
        return 204;
    }

    private void remove(HttpExchange ex, Container c, boolean force) throws IOException {
        if (c.state.equals("running") && !force) {
            send(ex, 409, message("cannot remove container \"/" + c.name + "\": container is running"));
            return;
        }
        containers.remove(c.id);
        System.out.println("removed " + c.name);
        send(ex, 204, null);
    }

    /**
     * Only a full id or an exact name matches, with or without the leading slash; Docker also
     * accepts a unique prefix of an id.
     */
    private Container find(String ref) {
        Container c = containers.get(ref);
        if (c == null) {
            String name = ref.startsWith("/") ? ref.substring(1) : ref;
            c = containers.values().stream().filter(x -> x.name.equals(name)).findFirst().orElse(null);
        }
        return c;
    }

    private static JsonObject labels(Container c) {
        JsonElement l = c.body.get("Labels");
        return l != null && l.isJsonObject() ? l.getAsJsonObject() : new JsonObject();
    }

    private static JsonObject message(String text) {
        JsonObject o = new JsonObject();
        o.addProperty("message", text);
        return o;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> out = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                out.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return out;
    }

    private static void send(HttpExchange ex, int code, JsonElement body) throws IOException {
        ex.getRequestBody().readAllBytes();
        if (body == null) {
            ex.sendResponseHeaders(code, -1);
        } else {
            byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json");
            ex.sendResponseHeaders(code, bytes.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(bytes);
            }
        }
        ex.close();
    }
}
