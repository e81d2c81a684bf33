/*
 * Serves files under a root folder over HTTP on localhost, records every requested path and
 * answers 404 for anything that is not a file. Tests open it in try-with-resources so that close
 * stops it.
 */
package com.prisavo.wae;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** A static file server on localhost: the content server for the runs and tests. */
public class ContentServer implements AutoCloseable {

    /**
     * Handlers run on the server's threads while tests read this list, hence a copy-on-write list.
     */
    public final List<String> requests = new CopyOnWriteArrayList<String>();
    private final HttpServer server;

    public ContentServer(final File root, int port) throws IOException {
        // Port 0 lets the system pick a free port, which url reads back.
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            requests.add(path);
            File file = new File(root, path);
            if (!file.isFile()) {
                // A length of -1 sends the headers with no body.
                exchange.sendResponseHeaders(404, -1);
            } else {
                // The file length is sent as the content length before the bytes are copied.
                exchange.sendResponseHeaders(200, file.length());
                try (OutputStream out = exchange.getResponseBody()) {
                    Files.copy(file.toPath(), out);
                }
            }
            exchange.close();
        });
        server.start();
    }

    /** The server's base URL, ending with "/". */
    public String url() {
        return "http://localhost:" + server.getAddress().getPort() + "/";
    }

    @Override
    public void close() {
        // Stops at once without waiting for open exchanges.
        server.stop(0);
    }
}
