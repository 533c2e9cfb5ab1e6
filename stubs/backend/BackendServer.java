// Replacement for the sdk.main.core SDK's backend server, which can't be had here. It prints each
// request that the SDK sends, takes every POST /i (events, sessions, users, crashes, logs, tokens)
// with {"result":"Success"}, and serves GET /config, the dynamic config, from its settings file.
// Run: java -cp target/classes backend.BackendServer [port] [settings file]
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public class BackendServer {
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8099;
        Path settings = Path.of(args.length > 1 ? args[1] : "stubs/backend/dynamic-config.json");
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/i", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            System.out.println("[backend] " + exchange.getRequestMethod() + " /i " + body);
            answer(exchange, exchange.getRequestMethod().equals("POST") ? 200 : 405, "{\"result\":\"Success\"}");
        });
        server.createContext("/config", exchange -> {
            System.out.println("[backend] GET " + exchange.getRequestURI());
            answer(exchange, 200, Files.readString(settings));
        });
        server.start();
        System.out.println("[backend] listening on http://127.0.0.1:" + port);
    }

    private static void answer(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
