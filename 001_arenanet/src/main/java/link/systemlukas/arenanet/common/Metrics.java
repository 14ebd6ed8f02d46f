/*
 * Keeps named metric families in a sorted concurrent map and turns them into one text body each
 * time a client asks for /metrics. Each family writes itself. Gauges and labelled gauges are
 * lambdas that call their supplier during render(). Counter and Histogram hold adders that callers
 * update from any thread. render() writes each family into its own buffer and appends that buffer
 * only if the write finished, so a failing supplier leaves no half family behind. serve() and
 * stop() share the server field under the instance lock.
 */
package link.systemlukas.arenanet.common;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.DoubleAdder;
import java.util.concurrent.atomic.LongAdder;
import java.util.function.DoubleSupplier;
import java.util.function.Supplier;

import com.sun.net.httpserver.HttpServer;

/**
 * A small in-process metrics registry served in the Prometheus text format (0.0.4) on /metrics.
 * Counters, labelled counters and histograms are get-or-create by name, and the first help text
 * wins. Gauges are read at scrape time; a gauge that throws drops only its own family.
 */
public final class Metrics {

    private static final System.Logger LOG = System.getLogger("arenanet.metrics");

    private interface Family {
        void write(StringBuilder out);
    }

    /**
     * The skip list keeps keys sorted, so families come out in name order, and it lets
     * registration run while a scrape is iterating.
     */
    private final Map<String, Family> families = new ConcurrentSkipListMap<>();
    private volatile HttpServer server;

    public void gauge(String name, String help, DoubleSupplier value) {
        // put replaces any family already under this name, whereas counters and histograms reuse
        // an existing one; the supplier is only called at scrape time, on the metrics thread.
        families.put(name, out -> sample(header(out, name, help, "gauge"), name, "", value.getAsDouble()));
    }

    public void labelledGauge(String name, String help, Supplier<Map<String, Double>> series) {
        families.put(name, out -> {
            // The series map is fetched before anything is written, so a throwing supplier leaves
            // this family's buffer empty.
            Map<String, Double> values = series.get();
            header(out, name, help, "gauge");
            values.forEach((labels, v) -> sample(out, name, labels, v));
        });
    }

    public DoubleAdder counter(String name, String help) {
        // The unlabelled series is the entry under the empty label key, which sample() prints
        // without braces.
        return labelledCounter(name, help).series.computeIfAbsent("", k -> new DoubleAdder());
    }

    /** Adds one to the counter series with the given label pairs. */
    public void inc(String name, String help, String... labelPairs) {
        // The label text is the series key, so the same pairs in the same order reach the same
        // adder; for example ("result", "win") becomes result="win", while the same pairs in
        // another order make a separate series.
        labelledCounter(name, help).series.computeIfAbsent(labels(labelPairs), k -> new DoubleAdder()).add(1);
    }

    private Counter labelledCounter(String name, String help) {
        // If the name is already held by a gauge or a histogram, this cast throws
        // ClassCastException.
        return (Counter) families.computeIfAbsent(name, n -> new Counter(n, help));
    }

    public Histogram histogram(String name, String help, double... upperBounds) {
        // The bounds are used only when the histogram is first created; later calls return the
        // existing one with its original bounds.
        return (Histogram) families.computeIfAbsent(name, n -> new Histogram(n, help, upperBounds));
    }

    /** Label set text {@code k1="v1",k2="v2"} with escaped values. */
    public static String labels(String... keyValuePairs) {
        if (keyValuePairs.length % 2 != 0) {
            throw new IllegalArgumentException("labels need key/value pairs");
        }
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < keyValuePairs.length; i += 2) {
            if (i > 0) {
                b.append(',');
            }
            // Backslashes are escaped first so the backslashes added for quotes and newlines are
            // not doubled; a"b becomes a\"b, and a null value is written as the text null.
            String v = String.valueOf(keyValuePairs[i + 1])
                    .replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n");
            // Keys are appended as given, without escaping.
            b.append(keyValuePairs[i]).append("=\"").append(v).append('"');
        }
        return b.toString();
    }

    /** The whole exposition text. */
    private String render() {
        StringBuilder out = new StringBuilder();
        for (Family f : families.values()) {
            // Each family gets a separate buffer so that, on an exception, the partial output is
            // thrown away instead of being appended.
            StringBuilder one = new StringBuilder();
            try {
                f.write(one);
                out.append(one);
            } catch (RuntimeException e) {
                LOG.log(System.Logger.Level.DEBUG, "metric family skipped: {0}", e.toString());
            }
        }
        return out.toString();
    }

    /** Serves /metrics on the port, on all interfaces. */
    public synchronized void serve(int port) throws IOException {
        // A backlog of 0 lets the system choose the default.
        HttpServer http = HttpServer.create(new InetSocketAddress(port), 0);
        http.createContext("/metrics", exchange -> {
            // The text is rendered again for every request, on the metrics thread, so gauges show
            // the values their suppliers hold at that moment.
            byte[] body = render().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/plain; version=0.0.4; charset=utf-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(body);
            }
        });
        // One daemon thread answers requests one at a time and does not keep the JVM running.
        http.setExecutor(Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "arenanet-metrics");
            t.setDaemon(true);
            return t;
        }));
        http.start();
        server = http;
    }

    public synchronized void stop() {
        if (server != null) {
            // A delay of 0 closes the server at once, without waiting for exchanges still in
            // progress.
            server.stop(0);
            server = null;
        }
    }

    private static StringBuilder header(StringBuilder out, String name, String help, String type) {
        // A null or empty help text skips the HELP line, and only backslash and newline are
        // escaped in it.
        if (help != null && !help.isEmpty()) {
            out.append("# HELP ").append(name).append(' ').append(help.replace("\\", "\\\\").replace("\n", "\\n")).append('\n');
        }
        return out.append("# TYPE ").append(name).append(' ').append(type).append('\n');
    }

    private static void sample(StringBuilder out, String name, String labels, double value) {
        out.append(name);
        if (!labels.isEmpty()) {
            out.append('{').append(labels).append('}');
        }
        // The value is written as Java prints a double, for example 3.0 for a count of three.
        out.append(' ').append(value).append('\n');
    }

    private static final class Counter implements Family {
        private final String name;
        private final String help;
        /**
         * The keys are label texts made by labels(), and the empty key is the unlabelled series.
         */
        private final Map<String, DoubleAdder> series = new ConcurrentHashMap<>();

        Counter(String name, String help) {
            this.name = name;
            this.help = help;
        }

        @Override
        public void write(StringBuilder out) {
            header(out, name, help, "counter");
            series.forEach((labels, v) -> sample(out, name, labels, v.sum()));
        }
    }

    /** Cumulative buckets, sum and count. */
    public static final class Histogram implements Family {
        private final String name;
        private final String help;
        private final double[] bounds;
        private final LongAdder[] buckets;
        private final LongAdder count = new LongAdder();
        private final DoubleAdder sum = new DoubleAdder();

        Histogram(String name, String help, double[] bounds) {
            this.name = name;
            this.help = help;
            // The bounds are cloned so that later changes to the caller's array cannot move the
            // buckets.
            this.bounds = bounds.clone();
            this.buckets = new LongAdder[bounds.length];
            for (int i = 0; i < bounds.length; i++) {
                buckets[i] = new LongAdder();
            }
        }

        /**
         * Each bucket whose bound is at least v is incremented, so the counts are cumulative; with
         * bounds {0.1, 1, 10} and v = 0.5, the buckets for 1 and 10 both go up. Count, sum and
         * buckets are separate adders, so a scrape running at the same moment may see them briefly
         * out of step.
         */
        public void observe(double v) {
            for (int i = 0; i < bounds.length; i++) {
                if (v <= bounds[i]) {
                    buckets[i].increment();
                }
            }
            count.increment();
            sum.add(v);
        }

        @Override
        public void write(StringBuilder out) {
            header(out, name, help, "histogram");
            for (int i = 0; i < bounds.length; i++) {
                out.append(name).append("_bucket{le=\"").append(bounds[i]).append("\"} ").append(buckets[i].sum()).append('\n');
            }
            // The +Inf bucket holds every observation, so it prints the total count.
            out.append(name).append("_bucket{le=\"+Inf\"} ").append(count.sum()).append('\n');
            out.append(name).append("_sum ").append(sum.sum()).append('\n');
            out.append(name).append("_count ").append(count.sum()).append('\n');
        }
    }
}
