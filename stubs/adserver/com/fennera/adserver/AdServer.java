// Stand-in for the ad server the SDK talks to: a local HTTP server that answers set paths and records every request (tests and tries only).
package com.fennera.adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

public class AdServer {
    private final HttpServer server;
    private final Map<String, Answer> answers = new ConcurrentHashMap<>();
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());

    public AdServer() throws IOException {
        this(0);
    }

    public AdServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                answer(exchange);
            }
        });
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    public AdServer put(String path, String contentType, byte[] body) {
        answers.put(path, new Answer(contentType, body));
        return this;
    }

    public AdServer put(String path, String json) {
        return put(path, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
    }

    public List<String> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    public int count(String pathPrefix) {
        int count = 0;
        for (String request : requests()) {
            if (request.startsWith(pathPrefix)) {
                count++;
            }
        }
        return count;
    }

    private void answer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getRawPath();
        String query = exchange.getRequestURI().getRawQuery();
        requests.add(query == null ? path : path + "?" + query);
        Answer answer = answers.get(path);
        try {
            if (answer == null) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            exchange.getResponseHeaders().set("Content-Type", answer.contentType);
            exchange.sendResponseHeaders(200, answer.body.length == 0 ? -1 : answer.body.length);
            if (answer.body.length > 0) {
                OutputStream out = exchange.getResponseBody();
                out.write(answer.body);
                out.close();
            }
        } finally {
            exchange.close();
        }
    }

    private static String contentTypeFor(String fileName) {
        String name = fileName.toLowerCase();
        if (name.endsWith(".json")) {
            return "application/json";
        } else if (name.endsWith(".png")) {
            return "image/png";
        } else if (name.endsWith(".jpg")) {
            return "image/jpeg";
        } else if (name.endsWith(".gif")) {
            return "image/gif";
        } else if (name.endsWith(".html")) {
            return "text/html";
        }
        return "application/octet-stream";
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("usage: AdServer PORT [PATH=FILE ...]");
            System.exit(2);
        }
        AdServer adServer = new AdServer(Integer.parseInt(args[0]));
        for (int i = 1; i < args.length; i++) {
            int eq = args[i].indexOf('=');
            if (eq <= 0) {
                System.err.println("skipping argument without PATH=FILE: " + args[i]);
                continue;
            }
            String path = args[i].substring(0, eq);
            File file = new File(args[i].substring(eq + 1));
            adServer.put(path, contentTypeFor(file.getName()), Files.readAllBytes(file.toPath()));
            System.out.println("serving " + file + " at " + path);
        }
        System.out.println(adServer.url());
    }

    private static class Answer {
        final String contentType;
        final byte[] body;

        Answer(String contentType, byte[] body) {
            this.contentType = contentType;
            this.body = body;
        }
    }
}
