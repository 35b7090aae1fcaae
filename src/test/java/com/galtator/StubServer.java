/*
 * Wraps the JDK's built-in HttpServer with one context at "/". That context maps each request path
 * onto a file below stubs/server and sends it with a Content-Type picked from its extension. Tests
 * read requests and add to failing on their own thread while the handler runs on the server's, so
 * both are thread-safe collections. The constructor binds the port and starts serving at once, and
 * stop() must run before another instance can bind the same port.
 */
package com.galtator;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Serves the stand-in servers' static files under stubs/server/ on 127.0.0.1:8765,
 * the address the app's settings name. Records every request path (with its query);
 * paths added to {@link #failing} answer 404.
 */
public class StubServer {
    public static final int PORT = 8765;
    public static final String BASE = "http://127.0.0.1:" + PORT + "/";

    public final List<String> requests = new CopyOnWriteArrayList<>();
    public final Set<String> failing = Collections.synchronizedSet(new HashSet<String>());
    private final HttpServer server;

    public StubServer() throws IOException {
        final File root = new File("stubs/server");
        // A backlog of 0 lets the system choose the queue length.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String query = exchange.getRequestURI().getRawQuery();
            // Recorded before the 404 check, so requests for failing or missing files are listed
            // too.
            requests.add(query == null ? path : path + "?" + query);
            // The path keeps its leading slash and is joined under the root, so
            // "/stage/story13.json" reads stubs/server/stage/story13.json.
            File file = new File(root, path);
            // failing is matched against the path alone, so a query string does not change the
            // result.
            if (failing.contains(path) || !file.isFile()) {
                // A length of -1 sends the status with no body.
                exchange.sendResponseHeaders(404, -1);
            } else {
                byte[] body = Files.readAllBytes(file.toPath());
                String name = file.getName();
                exchange.getResponseHeaders().add("Content-Type", name.endsWith(".json") ? "application/json"
                        : name.endsWith(".xml") ? "application/xml" : name.endsWith(".html") ? "text/html"
                        : name.endsWith(".png") ? "image/png" : name.endsWith(".mp4") ? "video/mp4"
                        : "application/octet-stream");
                // An empty file gives 0, which HttpExchange takes to mean chunked encoding;
                // closing the stream then ends the body.
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            exchange.close();
        });
        server.start();
    }

    /** Whether some request path starts with the prefix. */
    public boolean received(String prefix) {
        for (String r : requests) {
            if (r.startsWith(prefix)) return true;
        }
        return false;
    }

    public void stop() {
        // A delay of 0 stops at once without waiting for open exchanges.
        server.stop(0);
    }
}
