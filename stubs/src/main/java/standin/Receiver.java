package standin;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in receiver for the HTTP backends on 127.0.0.1: the Telegram Bot API's sendMessage for
 * one bot token, and any other path as an ntfy topic or a webhook endpoint. It prints what
 * arrives and keeps every request in received. Started with: PORT BOT_TOKEN.
 */
public final class Receiver {
    public final List<Request> received = new CopyOnWriteArrayList<>();
    private final HttpServer server;
    private final String botToken;

    public Receiver(int port, String botToken) throws IOException {
        this.botToken = botToken;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        Receiver receiver = new Receiver(Integer.parseInt(args[0]), args[1]);
        System.out.println("Receiving on http://127.0.0.1:" + receiver.port());
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * Decodes an application/x-www-form-urlencoded body.
     */
    public static Map<String, String> form(String body) {
        Map<String, String> fields = new LinkedHashMap<>();
        for (String pair : body.split("&")) {
            String[] field = pair.split("=", 2);
            fields.put(URLDecoder.decode(field[0], StandardCharsets.UTF_8),
                    field.length < 2 ? "" : URLDecoder.decode(field[1], StandardCharsets.UTF_8));
        }
        return fields;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        received.add(new Request(path, exchange.getRequestHeaders(), body));
        int status = 200;
        String answer = "ok";
        if (path.startsWith("/bot") && path.endsWith("/sendMessage")) {
            // Only a form-encoded body is read, and the query string is ignored. The Bot API also
            // takes JSON, multipart and query parameters, so a JSON request gets 400 here.
            Map<String, String> form = form(body);
            if (!path.equals("/bot" + botToken + "/sendMessage")) {
                status = 401;
                answer = "{\"ok\":false,\"error_code\":401,\"description\":\"Unauthorized\"}";
            } else if (form.getOrDefault("chat_id", "").isEmpty() || form.getOrDefault("text", "").isEmpty()) {
                status = 400;
                answer = "{\"ok\":false,\"error_code\":400,\"description\":\"Bad Request: chat_id and text are required\"}";
            } else {
                System.out.println("telegram chat " + form.get("chat_id") + " thread " + form.get("message_thread_id")
                        + " silent " + form.get("disable_notification") + "\n" + form.get("text"));
                // The real sendMessage puts the sent Message in result, but this stub returns an
                // empty object.
                answer = "{\"ok\":true,\"result\":{}}";
            }
        } else {
            System.out.println("POST " + path);
            exchange.getRequestHeaders().forEach((name, values) -> System.out.println(name + ": " + String.join(", ", values)));
            System.out.println(body);
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream response = exchange.getResponseBody()) {
            response.write(bytes);
        }
    }

    /**
     * One request as it arrived.
     */
    public record Request(String path, Headers headers, String body) {
    }
}
