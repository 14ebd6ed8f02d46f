/*
 * Registers one of each metric kind, serves them over HTTP on a free port and checks the exact
 * text the /metrics endpoint returns, including label escaping, merged counters and a failing
 * gauge being left out.
 */
package link.systemlukas.arenanet.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Map;

import org.junit.jupiter.api.Test;

class MetricsTest {

    @Test
    void servesFamiliesInTextFormat() throws Exception {
        Metrics metrics = new Metrics();
        metrics.gauge("t_players", "Players", () -> 3);
        // A gauge whose supplier throws must drop out of the output, as checked below, without
        // breaking the rest of the scrape.
        metrics.gauge("t_broken", "Fails", () -> { throw new IllegalStateException(); });
        metrics.labelledGauge("t_arenas", "Arenas", () -> Map.of(Metrics.labels("status", "WAIT\"ING"), 2.0));
        // The second registration under the same name adds to the same counter, so the output
        // shows 2 + 1 = 3.0 and keeps the first help text.
        metrics.counter("t_starts_total", "Starts").add(2);
        metrics.counter("t_starts_total", "").add(1);
        metrics.inc("t_decisions_total", "Decisions", "action", "start");
        // Buckets 5 and 10 with one observation of 7 give cumulative counts 0 and 1, then 1 for
        // +Inf, with sum 7.0 and count 1.
        metrics.histogram("t_wait_seconds", "Wait", 5, 10).observe(7);
        int port;
        // Binding port 0 and closing the socket yields a free port to serve on.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        metrics.serve(port);
        try {
            HttpResponse<String> r = HttpClient.newHttpClient().send(
                    HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/metrics")).build(),
                    HttpResponse.BodyHandlers.ofString());
            assertEquals(200, r.statusCode());
            String body = r.body();
            assertTrue(body.contains("# HELP t_players Players\n# TYPE t_players gauge\nt_players 3.0\n"), body);
            assertTrue(body.contains("t_arenas{status=\"WAIT\\\"ING\"} 2.0"), body);
            assertTrue(body.contains("# HELP t_starts_total Starts\n# TYPE t_starts_total counter\nt_starts_total 3.0"), body);
            assertTrue(body.contains("t_decisions_total{action=\"start\"} 1.0"), body);
            assertTrue(body.contains("t_wait_seconds_bucket{le=\"5.0\"} 0\nt_wait_seconds_bucket{le=\"10.0\"} 1\n"
                    + "t_wait_seconds_bucket{le=\"+Inf\"} 1\nt_wait_seconds_sum 7.0\nt_wait_seconds_count 1"), body);
            assertTrue(!body.contains("t_broken"), body);
        } finally {
            metrics.stop();
        }
    }
}
