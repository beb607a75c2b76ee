/*
 * Runs the JDK's built-in HTTP server on port 8599 with one handler for every path. The handler
 * logs the path and then answers from the bodies registered with serve, or with 404. Tests open it
 * in try-with-resources, so close frees the port for the next server.
 */
package com.dralerio.lagureggaeindonesia;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A loopback web server on the port the track data names (8599), serving fixed bodies by path and
 * recording the paths asked for. Unknown paths get 404.
 */
final class TestServer implements AutoCloseable {
    static final String BASE = "http://localhost:8599";

    /**
     * Synchronized because the handler adds to it on the server's thread while the test reads it.
     */
    final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    private final Map<String, String> types = new HashMap<>();
    private final Map<String, byte[]> bodies = new HashMap<>();
    private final HttpServer server;

    TestServer() throws IOException {
        // Binding fails with an IOException while the port is still held, for example by a server
        // that was never closed.
        server = HttpServer.create(new InetSocketAddress(8599), 0);
        server.createContext("/", exchange -> {
            // Only the path is matched, so a query string does not change which body is sent.
            String path = exchange.getRequestURI().getPath();
            requests.add(path);
            byte[] body = bodies.get(path);
            if (body == null) {
                // A length of -1 sends the status with no body.
                exchange.sendResponseHeaders(404, -1);
            } else {
                exchange.getResponseHeaders().add("Content-Type", types.get(path));
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            exchange.close();
        });
        server.start();
    }

    /**
     * Returns the server so that calls can be chained onto the constructor; serving a path again
     * replaces its earlier body and type.
     */
    TestServer serve(String path, String contentType, byte[] body) {
        types.put(path, contentType);
        bodies.put(path, body);
        return this;
    }

    TestServer serve(String path, String contentType, String body) {
        return serve(path, contentType, body.getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public void close() {
        // A delay of zero stops the server at once, without waiting for open exchanges to finish.
        server.stop(0);
    }
}
