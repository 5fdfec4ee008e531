/*
 * Stand-in for the POS web server, which can't be had here. It serves only the call the app
 * makes, GET /m/notify: 401 without a Cookie header; else 200 and the JSON built on every request
 * from an orders file, one order a line: "id no sig", with "ready" added once the order is ready.
 * A missing, unreadable or malformed file answers 500. Alone: java stubs/PosServer.java PORT FILE
 */
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class PosServer {

    public static HttpServer start(int port, Path orders) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/m/notify", ex -> {
            int code = 401;
            String body = "{\"ok\":false}";
            if (ex.getRequestHeaders().containsKey("Cookie")) {
                try {
                    body = answer(orders);
                    code = 200;
                } catch (IOException | NumberFormatException e) {
                    code = 500;
                }
            }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            ex.sendResponseHeaders(code, bytes.length);
            ex.getResponseBody().write(bytes);
            ex.close();
        });
        server.start();
        return server;
    }

    static String answer(Path orders) throws IOException {
        StringBuilder kot = new StringBuilder(), ready = new StringBuilder();
        for (String line : Files.readAllLines(orders)) {
            String[] f = line.trim().split("\\s+");
            if (f.length < 3) continue;
            String order = "{\"id\":" + Integer.parseInt(f[0]) + ",\"no\":\"" + f[1].replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
            kot.append(kot.length() > 0 ? "," : "").append(order).append(",\"sig\":").append(Integer.parseInt(f[2])).append('}');
            if (f.length > 3 && f[3].equals("ready")) ready.append(ready.length() > 0 ? "," : "").append(order).append('}');
        }
        return "{\"ok\":true,\"kot\":[" + kot + "],\"ready\":[" + ready + "]}";
    }

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), Paths.get(args[1]));
    }
}
