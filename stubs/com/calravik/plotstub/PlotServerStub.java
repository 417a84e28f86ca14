// Stand-in for the Plot location SDK's server: answers the SDK's sync with the campaigns of a data file and keeps the events it was sent.
package com.calravik.plotstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class PlotServerStub {
    private final HttpServer server;
    private final File campaigns;
    private final List<String> received = new CopyOnWriteArrayList<>();

    /** Serves on 127.0.0.1:{@code port} (0 picks a free port) until {@link #stop()}. */
    public PlotServerStub(int port, File campaigns) throws IOException {
        this.campaigns = campaigns;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        PlotServerStub stub = new PlotServerStub(args.length > 0 ? Integer.parseInt(args[0]) : 8090,
                new File(args.length > 1 ? args[1] : "stubs/plot-data/campaigns.json"));
        System.out.println("Plot server stand-in at " + stub.baseUrl());
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The bodies of the syncs received (events, location, segmentation properties), oldest first. */
    public List<String> received() {
        return received;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        int status = 200;
        byte[] answer;
        if (!"PUT".equals(exchange.getRequestMethod()) || !(path.endsWith("/storeEventsAndLoadNotifications") || path.endsWith("/storeEvents"))) {
            status = 404;
            answer = error("not_found", path);
        } else if (auth == null || !auth.startsWith("Basic ")) {
            status = 401;
            answer = error("unauthorized", "no public token");
        } else {
            received.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            answer = path.endsWith("/storeEvents") ? "{\"result\":\"ok\"}".getBytes(StandardCharsets.UTF_8)
                    : Files.readAllBytes(campaigns.toPath());
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    private static byte[] error(String code, String message) {
        return ("{\"result\":\"error\",\"errorCode\":\"" + code + "\",\"errorMessage\":\"" + message + "\"}").getBytes(StandardCharsets.UTF_8);
    }
}
