/*
 * Stand-in for the collection servers that the SDK talks to, which can't be had here: the one
 * behind MivevelContext's endpoint (DNA uploads and the /grc remote config) and the magnessdk one
 * (its /data, /oneclick, /touch and /text uploads). Written on the JDK's own HTTP server; it logs
 * one line per request with what came.
 *
 * Start: java stubs/server/CollectionServer.java PORT [CONFIG_FILE]
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

public final class CollectionServer {

    private static final List<String> MAGNES_PATHS = List.of("/data", "/oneclick", "/touch", "/text");
    private final Map<String, String> deviceIds = new ConcurrentHashMap<>();
    private final Path config;
    private final Consumer<String> log;

    private CollectionServer(Path config, Consumer<String> log) {
        this.config = config;
        this.log = log;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), args.length > 1 ? Path.of(args[1]) : null,
                System.out::println);
        System.out.println("listening on http://127.0.0.1:" + server.getAddress().getPort());
    }

    /**
     * Starts on the loopback address; port 0 takes a free one. config may be null.
     */
    public static HttpServer start(int port, Path config, Consumer<String> log) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        CollectionServer handler = new CollectionServer(config, log);
        server.createContext("/", exchange -> {
            try {
                handler.handle(exchange);
            } finally {
                exchange.close();
            }
        });
        server.start();
        return server;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String cookies = String.valueOf(exchange.getRequestHeaders().getFirst("Cookie"));
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        log.accept(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " cookies=" + cookies + " body=" + body);

        if ("GET".equals(exchange.getRequestMethod()) && "/grc".equals(path)) {
            if (config == null) {
                send(exchange, 404, "{}");
            } else {
                send(exchange, 200, Files.readString(config));
            }
        } else if (!"POST".equals(exchange.getRequestMethod())) {
            send(exchange, 405, "{}");
        } else if (MAGNES_PATHS.contains(path)) {
            send(exchange, 200, "{}");
        } else {
            if (cookie(cookies, "_sim_si") == null) {
                exchange.getResponseHeaders().add("Set-Cookie", "_sim_si=" + UUID.randomUUID() + "; Path=/");
            }
            String uuid = cookie(cookies, "_sim_uuid");
            String deviceId = uuid == null ? newDeviceId() : deviceIds.computeIfAbsent(uuid, key -> newDeviceId());
            send(exchange, 200, "{\"device_id\":\"" + deviceId + "\"}");
        }
    }

    private static String newDeviceId() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    private static String cookie(String cookies, String name) {
        for (String pair : cookies.split(";")) {
            String[] parts = pair.trim().split("=", 2);
            if (parts.length == 2 && parts[0].equals(name) && !parts[1].isEmpty()) {
                return parts[1];
            }
        }
        return null;
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
