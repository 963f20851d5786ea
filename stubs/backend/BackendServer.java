// Stand-in for the app's backend, which cannot be had here: a small working HTTP server on
// 127.0.0.1. GET /config.json and any other GET serve files from its folder (the config JSON,
// order images, APKs). POST .../iLogDataToServer and .../iConfirm_TapNotification take
// {"postData": base64 JSON} with a Bearer token, store what came in the folder's "received"
// subfolder (the log text under its FileName, each confirmation under its OrderNumber) and
// answer {"Code":"0","Message":...}, or an error.
// Start: java -cp <classpath> backend.BackendServer <port> <folder>
package backend;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

public class BackendServer {
    private final HttpServer server;
    private final File folder;

    public BackendServer(int port, File folder) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        new BackendServer(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("Backend on 127.0.0.1:" + args[0] + " serving " + args[1]);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** Where a received log (by FileName) or confirmation (by OrderNumber) is stored. */
    public File received(String name) {
        return new File(new File(folder, "received"), name);
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            if (exchange.getRequestMethod().equals("GET")) {
                File file = new File(folder, path).getCanonicalFile();
                if (!file.getPath().startsWith(folder.getCanonicalPath()) || !file.isFile()) {
                    send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
                } else {
                    send(exchange, 200, "application/octet-stream", Files.readAllBytes(file.toPath()));
                }
                return;
            }
            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            if (authorization == null || !authorization.startsWith("Bearer ") || authorization.trim().equals("Bearer")) {
                answer(exchange, 401, "1", "No token");
                return;
            }
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String postData = JsonParser.parseString(body).getAsJsonObject().get("postData").getAsString();
            String json = new String(Base64.getDecoder().decode(postData), StandardCharsets.UTF_8);
            JsonObject request = JsonParser.parseString(json).getAsJsonObject();
            if (path.endsWith("/iLogDataToServer")) {
                byte[] logData = Base64.getDecoder().decode(request.get("LogData").getAsString());
                store(request.get("FileName").getAsString(), logData);
                answer(exchange, 200, "0", "Log saved");
            } else if (path.endsWith("/iConfirm_TapNotification")) {
                store(request.get("OrderNumber").getAsString(), json.getBytes(StandardCharsets.UTF_8));
                answer(exchange, 200, "0", "Confirmed");
            } else {
                answer(exchange, 404, "1", "Unknown call");
            }
        } catch (RuntimeException e) {
            answer(exchange, 400, "1", "Bad request: " + e);
        }
    }

    private void store(String name, byte[] data) throws IOException {
        File file = received(new File(name).getName());
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), data);
    }

    private void answer(HttpExchange exchange, int status, String code, String message) throws IOException {
        JsonObject answer = new JsonObject();
        answer.addProperty("Code", code);
        answer.addProperty("Message", message);
        send(exchange, status, "application/json", answer.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
