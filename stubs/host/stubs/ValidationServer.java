// Stand-in for the purchase validation server, a licence server: run `java stubs/host/stubs/ValidationServer.java PORT`,
// or start(port) in-process. It answers every POST to /purchases/inapp.php with a refusal (status 2) in the JSON
// form that the app reads; it never accepts a purchase. lastPost holds the last form it was sent.
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class ValidationServer {
    public static volatile String lastPost;

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]));
        System.out.println("Validation server listening on port " + server.getAddress().getPort());
    }

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/purchases/inapp.php", exchange -> {
            lastPost = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            byte[] answer = "{\"status\":2,\"message\":\"This purchase could not be validated\"}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(answer);
            }
        });
        server.start();
        return server;
    }
}
