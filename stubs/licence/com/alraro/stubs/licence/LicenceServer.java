/*
 * Stand-in for the licence server (the vendor's, not reachable here): a loopback HTTP server that
 * refuses every request with 403 Forbidden, so that no licence is granted.
 */
package com.alraro.stubs.licence;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class LicenceServer {

    private final HttpServer server;
    /**
     * "METHOD path api-key body" of each request received.
     */
    public final List<String> requests = new CopyOnWriteArrayList<>();

    public LicenceServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = exchange.getRequestBody().readAllBytes();
            requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath() + " "
                    + exchange.getRequestHeaders().getFirst("x-api-key") + " " + new String(body, "UTF-8"));
            exchange.sendResponseHeaders(403, -1);
            exchange.close();
        });
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }
}
