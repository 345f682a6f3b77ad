/*
 * Starts a CollectionServer on a free loopback port and collects one log line per request. Tests
 * read the lines, filtered by substring, through lines, or through await, which first waits for
 * enough of them to arrive.
 */
package server;

import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

/**
 * Tests' handle on the stand-in server: starts it on a free port and keeps its log lines.
 */
public final class StandIn {
    /**
     * CopyOnWriteArrayList, because server threads add lines while test threads read them.
     */
    private final List<String> lines = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    public StandIn(Path config) throws IOException {
        // Port 0 lets the system pick a free port, read back in url().
        server = CollectionServer.start(0, config, lines::add);
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public List<String> lines(String part) {
        return lines.stream().filter(line -> line.contains(part)).collect(Collectors.toList());
    }

    /** Waits up to 15 s for count lines holding part, and gives them. */
    public List<String> await(String part, int count) throws InterruptedException {
        // 150 tries × 100 ms gives the 15 s limit.
        for (int i = 0; i < 150 && lines(part).size() < count; i++) {
            Thread.sleep(100);
        }
        if (lines(part).size() < count) {
            // The failure message lists every line logged so far, not just the matching ones.
            fail("expected " + count + " requests with " + part + ", got " + lines);
        }
        // Filters again and returns every matching line, which may be more than count.
        return lines(part);
    }

    public void stop() {
        server.stop(0);
    }
}
