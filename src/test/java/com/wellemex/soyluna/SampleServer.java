package com.wellemex.soyluna;

import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;

/**
 * Loopback HTTP server for the tests: serves the files of src/test/resources/sample by name and
 * answers 404 for any other path.
 */
class SampleServer implements AutoCloseable {
    final HttpServer server;

    SampleServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            // A request for /song1.mp3 loads /sample/song1.mp3, while a request for / gives an
            // empty name and goes straight to 404.
            String name = exchange.getRequestURI().getPath().substring(1);
            InputStream in = name.isEmpty() ? null : SampleServer.class.getResourceAsStream("/sample/" + name);
            if (in == null) {
                // A length of -1 declares that there is no body, so nothing is written before the
                // exchange is closed.
                exchange.sendResponseHeaders(404, -1);
            } else {
                byte[] body = in.readAllBytes();
                exchange.getResponseHeaders().set("Content-Type", name.endsWith(".html") ? "text/html" : name.endsWith(".xml") ? "text/xml" : "audio/mpeg");
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            exchange.close();
        });
        server.start();
    }

    String url(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
